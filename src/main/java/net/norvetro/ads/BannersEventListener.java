/*
 * On a new banner list, cancels any running preload, clears pending and loaded banners, queues the
 * new list and asks the module to start loading.
 */
package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.EventListener;

final class BannersEventListener extends EventListener {
    private ContentPreloaderModule module;

    BannersEventListener(ContentPreloaderModule module) {
        super();
        this.module = module;
    }

    @Override
    public final void onEvent(final Event event) {
        BannersEvent bannersEvent = (BannersEvent) event;

        if(module.loadTask != null) {
            module.loadTask.cancel(true);
            module.loadTask = null;
        }

        // Both are cleared so banners loaded for the old list are not reported with the new one;
        // pending is a HashSet, so duplicates in the list collapse.
        module.pendingBanners.clear();
        module.loadedBanners.clear();
        module.pendingBanners.addAll(bannersEvent.banners);
        module.scheduleLoad();
    }
}
