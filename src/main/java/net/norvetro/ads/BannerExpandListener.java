/*
 * Records each banner expand as a "banner_expand" statistics record with its banner id and
 * section, at the event's own timestamp.
 */
package net.norvetro.ads;

import java.util.HashMap;
import java.util.Map;

import net.norvetro.Event;
import net.norvetro.EventListener;
import net.norvetro.event.BannerExpandEvent;

/**
 * Records a banner expand; the offline flag is sent as "offline".
 */
final class BannerExpandListener extends EventListener {
    private StatSendModule module;

    BannerExpandListener(StatSendModule module) {
        super();
        this.module = module;
    }

    @Override
    public final void onEvent(Event event) {
        BannerExpandEvent expandEvent = (BannerExpandEvent) event;
        // Even slots hold keys and odd slots values; each key must be a String or the cast in the
        // loop throws.
        Object[] pairs = new Object[]{"banner_id", expandEvent.ad.id, "section", expandEvent.section, "offline", expandEvent.offline};

        Map map = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        module.addEvent("banner_expand", expandEvent.timestamp, map);
    }
}
