package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.EventListener;
import net.norvetro.event.CustomEvent;

final class PlacementAddListener extends EventListener {
    
    private BannerModule module;

    PlacementAddListener(BannerModule module) {
        this.module = module;
    }

    @Override
    public final void onEvent(Event event) {
        CustomEvent customEvent = (CustomEvent)event;
        // Custom events are recorded under their prefixed name, which triggers look up by key.
        module.recordSection(customEvent.getPrefixedName(), customEvent.timestamp);
    }
}
