/*
 * Records each screen orientation change as an "orientation_change" statistics record at the
 * event's own timestamp.
 */
package net.norvetro.ads;

import java.util.HashMap;
import java.util.Map;

import net.norvetro.Event;
import net.norvetro.EventListener;

final class OrientationChangeListener extends EventListener {
    private StatSendModule module;

    OrientationChangeListener(StatSendModule module) {
        super();
        this.module = module;
    }

    @Override
    public final void onEvent(Event event) {
        ScreenOrientationEvent orientationEvent = (ScreenOrientationEvent) event;
        // The portrait flag gives the former orientation as "portrait" or "landscape", sent with
        // the event's duration.
        Object[] pairs = new Object[]{"former_orientation", orientationEvent.portrait ? "portrait" : "landscape", "duration", orientationEvent.duration};

        Map map = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        module.addEvent("orientation_change", orientationEvent.timestamp, map);
    }
}
