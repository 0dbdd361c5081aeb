/*
 * Turns each AppStartedEvent into an "app_start" statistics record with the event's timestamp and
 * no extra fields.
 */
package net.norvetro.ads;

import java.util.HashMap;
import java.util.Map;

import net.norvetro.Event;
import net.norvetro.EventListener;

final class AppStartListener extends EventListener {
    private StatSendModule module;

    AppStartListener(StatSendModule module) {
        super();
        this.module = module;
    }

    @Override
    public final void onEvent(Event event) {
        AppStartedEvent startEvent = (AppStartedEvent) event;
        // The pair array is empty, so the loop adds nothing and the map stays empty.
        Object[] pairs = new Object[]{};

        Map map = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        module.addEvent("app_start", startEvent.timestamp, map);
    }
}
