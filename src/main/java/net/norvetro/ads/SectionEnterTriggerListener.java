/*
 * Restarts the shared and every per-place enter time at the event's timestamp, so plain waits
 * count from the section entry, then records section_enter as a trigger.
 */
package net.norvetro.ads;

import java.util.Map;

import net.norvetro.Event;
import net.norvetro.EventListener;
import net.norvetro.SectionContext;

final class SectionEnterTriggerListener extends EventListener {
    
    private BannerModule module;

    SectionEnterTriggerListener(BannerModule module) {
        this.module = module;
    }

    @Override
    public final void onEvent(Event source) {

        long now = ((SectionEnteredEvent)source).timestamp;

        module.sectionStartTime = now;
        for (Map.Entry<SectionContext, Long> pair : module.enterTimes.entrySet()) {
            pair.setValue(now);
        }

        module.recordTriggerEvent("section_enter", now);
    }
}
