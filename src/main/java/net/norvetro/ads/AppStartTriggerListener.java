/*
 * Records each app start as the app_start trigger at the event's timestamp, which releases
 * matching banners and rebuilds pending shows.
 */
package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.EventListener;

final class AppStartTriggerListener extends EventListener {
    
    private BannerModule module;

    AppStartTriggerListener(BannerModule module) {
        this.module = module;
    }

    @Override
    public final void onEvent(Event source) {
        AppStartedEvent event = (AppStartedEvent)source;
        module.recordTriggerEvent("app_start", event.timestamp);
    }
}
