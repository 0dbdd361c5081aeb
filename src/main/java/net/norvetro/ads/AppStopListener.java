/*
 * Turns each DurationEvent into an "app_stop" statistics record, sending its delay as "duration".
 */
package net.norvetro.ads;

import java.util.HashMap;
import java.util.Map;

import net.norvetro.Event;
import net.norvetro.EventListener;

final class AppStopListener extends EventListener {
    private StatSendModule module;

    AppStopListener(StatSendModule module) {
        super();
        this.module = module;
    }

    @Override
    public final void onEvent(Event event) {
        DurationEvent stopEvent = (DurationEvent) event;
        // Keys sit at even indexes with their values right after, so the loop builds a map of one
        // entry.
        Object[] pairs = new Object[]{"duration", stopEvent.delay};

        Map map = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        module.addEvent("app_stop", stopEvent.timestamp, map);
    }
}
