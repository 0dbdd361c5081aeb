package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.EventListener;

final class AppStartListener2 extends EventListener {
    
    private BannerModule module;

    AppStartListener2(BannerModule module) {
        this.module = module;
    }

    @Override
    public final void onEvent(Event source) {
        PlainEvent2 event = (PlainEvent2)source;
        // Records the app_start event with the event's own timestamp.
        module.recordSection("app_start", event.timestamp);
    }
}
