/*
 * Records each inner link opening as a "banner_inner_link_open" statistics record with the banner
 * id and section, at the event's own timestamp.
 */
package net.norvetro.ads;

import java.util.HashMap;
import java.util.Map;

import net.norvetro.Event;
import net.norvetro.EventListener;
import net.norvetro.event.BannerInnerLinkEvent;

/**
 * Records opening a banner's inner link; the offline flag goes out as "offline" and the url as
 * "url".
 */
final class BannerInnerLinkListener extends EventListener {
    private StatSendModule module;

    BannerInnerLinkListener(StatSendModule module) {
        super();
        this.module = module;
    }

    @Override
    public final void onEvent(Event event) {
        BannerInnerLinkEvent linkEvent = (BannerInnerLinkEvent) event;
        // Keys and values alternate, so the loop turns these eight slots into a map of four
        // entries.
        Object[] pairs = new Object[]{"banner_id", linkEvent.ad.id, "section", linkEvent.section, "offline", linkEvent.offline, "url", linkEvent.url};

        Map map = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        module.addEvent("banner_inner_link_open", linkEvent.timestamp, map);
    }
}
