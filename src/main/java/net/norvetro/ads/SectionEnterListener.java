/*
 * Records each section enter as a "section_enter" statistics record, with the target's name sent
 * as "section".
 */
package net.norvetro.ads;

import java.util.HashMap;
import java.util.Map;

import net.norvetro.Event;
import net.norvetro.EventListener;

final class SectionEnterListener extends EventListener {
    private StatSendModule module;

    SectionEnterListener(StatSendModule module) {
        super();
        this.module = module;
    }

    @Override
    public final void onEvent(Event event) {
        SectionEnteredEvent enterEvent = (SectionEnteredEvent) event;
        // One key and one value, so the loop builds a map of one entry.
        Object[] pairs = new Object[]{"section", enterEvent.target.name};

        Map map = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        module.addEvent("section_enter", enterEvent.timestamp, map);
    }
}
