/*
 * Records each section leave as the section_leave trigger at the event's timestamp.
 */
package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.EventListener;

final class SectionLeaveTriggerListener extends EventListener {
    
    private BannerModule module;

    SectionLeaveTriggerListener(BannerModule module) {
        this.module = module;
    }

    @Override
    public final void onEvent(Event source) {
        SectionLeftEvent event = (SectionLeftEvent)source;
        module.recordTriggerEvent("section_leave", event.timestamp);
    }
}
