/*
 * Records each custom event as a trigger under its prefixed name at the event's timestamp, which
 * releases matching banners and rebuilds pending shows.
 */
package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.EventListener;
import net.norvetro.event.CustomEvent;

final class CustomEventTriggerListener extends EventListener {
    
    private BannerModule module;

    CustomEventTriggerListener(BannerModule module) {
        this.module = module;
    }

    @Override
    public final void onEvent(Event event) {
        CustomEvent customEvent = (CustomEvent)event;
        module.recordTriggerEvent(customEvent.getPrefixedName(), customEvent.timestamp);
    }
}
