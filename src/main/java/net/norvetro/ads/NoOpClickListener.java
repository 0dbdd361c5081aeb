/*
 * Click listener that ignores clicks; set on image banners that have no action.
 */
package net.norvetro.ads;

import android.view.View;

final class NoOpClickListener implements View.OnClickListener {
    NoOpClickListener(ImageLoadTask task) {}

    @Override
    public final void onClick(View v) {}
}
