package net.norvetro.ads;

import android.view.View;
import android.widget.ImageView;

final class OpenClickListener implements View.OnClickListener {
    private ImageLoadTask task;

    OpenClickListener(ImageLoadTask task) {
        this.task = task;
    }

    /**
     * A click is passed to the slot, which decides between expanding and a plain close from the
     * layout.
     */
    @Override
    public final void onClick(View v) {
        BannerSlot bannerSlot = task.renderer.slot;
        ImageView imageView = task.renderer.imageView;
        bannerSlot.onBannerClicked(task.renderer.layout);
    }
}
