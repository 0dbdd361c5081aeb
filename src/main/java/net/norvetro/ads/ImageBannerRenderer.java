/*
 * Renders an image banner. The constructor creates the target ImageView and at once starts an
 * ImageLoadTask, which reads this renderer's fields to load the image and report to the listener.
 * cancel cancels that task with interruption allowed.
 */
package net.norvetro.ads;

import android.content.Context;
import android.widget.ImageView;

import net.norvetro.EngineTask;
import net.norvetro.banner.ResolvedBanner;

final class ImageBannerRenderer implements BannerRenderer {
    final BannerViewFactory factory;
    private final EngineTask loadTask;
    final BannerListener listener;
    final ImageView imageView;
    final ResolvedBanner layout;
    final BannerSlot slot;

    public ImageBannerRenderer(BannerViewFactory factory, ResolvedBanner layout, Context context, BannerSlot slot, BannerListener listener) {
        this.factory = factory;
        loadTask = new ImageLoadTask(this, this.factory.getEngine());
        this.listener = listener;
        imageView = new ImageView(context);
        this.layout = layout;
        this.slot = slot;
        // Started last, so the task sees every field already set.
        loadTask.executeTask(new Void[0]);
    }

    @Override
    public final void cancel() {
        loadTask.cancel(true);
    }
}
