package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.EventListener;

final class SectionLeaveListener2 extends EventListener {
    
    private BannerModule module;

    SectionLeaveListener2(BannerModule module) {
        this.module = module;
    }

    @Override
    public final void onEvent(Event source) {
        StartEvent event = (StartEvent)source;
        // Records the section_leave event with the event's timestamp.
        module.recordSection("section_leave", event.timestamp);
    }
}
