/*
 * Forwards clicks on an image banner to its slot, which expands the banner or opens its link
 * according to the layout.
 */
package net.norvetro.ads;

import android.view.View;

final class OpenClickListener implements View.OnClickListener {
    private ImageLoadTask task;

    OpenClickListener(ImageLoadTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(View v) {
        task.renderer.slot.onBannerClicked(task.renderer.layout);
    }
}
