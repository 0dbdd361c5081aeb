/*
 * Records each custom event as a statistics record named by getPrefixedName, at the event's own
 * timestamp.
 */
package net.norvetro.ads;

import java.util.HashMap;
import java.util.Map;

import net.norvetro.Event;
import net.norvetro.EventListener;
import net.norvetro.event.CustomEvent;

final class ParamEventListener extends EventListener {
    private StatSendModule module;

    ParamEventListener(StatSendModule module) {
        super();
        this.module = module;
    }

    @Override
    public final void onEvent(Event event) {
        CustomEvent customEvent = (CustomEvent) event;
        // The event's section goes out as "section" and its value as "param".
        Object[] pairs = new Object[]{"section", customEvent.section, "param", customEvent.value};

        Map map = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        module.addEvent(customEvent.getPrefixedName(), customEvent.timestamp, map);
    }
}
