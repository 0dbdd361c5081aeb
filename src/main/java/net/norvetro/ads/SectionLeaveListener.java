/*
 * Records each section leave as a "section_leave" statistics record with its delay as "duration"
 * and its name as "section".
 */
package net.norvetro.ads;

import java.util.HashMap;
import java.util.Map;

import net.norvetro.Event;
import net.norvetro.EventListener;

final class SectionLeaveListener extends EventListener {
    private StatSendModule module;

    SectionLeaveListener(StatSendModule module) {
        super();
        this.module = module;
    }

    @Override
    public final void onEvent(Event event) {
        SectionLeftEvent leaveEvent = (SectionLeftEvent) event;
        // Keys and values alternate, so the loop builds a map of two entries.
        Object[] pairs = new Object[]{"duration", leaveEvent.delay, "section", leaveEvent.name};

        Map map = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        module.addEvent("section_leave", leaveEvent.timestamp, map);
    }
}
