/*
 * Records each banner show as a "banner_show" statistics record and remembers the show, so a later
 * cancel of the same banner in the same section can drop that record before it is sent.
 */
package net.norvetro.ads;

import java.util.HashMap;
import java.util.Map;

import net.norvetro.Event;
import net.norvetro.EventListener;
import net.norvetro.event.BannerShowEvent;

final class BannerShowListener extends EventListener {
    private StatSendModule module;

    BannerShowListener(StatSendModule module) {
        super();
        this.module = module;
    }

    @Override
    public final void onEvent(Event event) {
        BannerShowEvent showEvent = (BannerShowEvent) event;
        Object[] pairs = new Object[]{"banner_id", showEvent.ad.id, "section", showEvent.section, "offline", showEvent.offline};

        Map map = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        // addEvent returns -1 when the buffer is full or JSON fails; shownBanner then keeps its
        // old value, but the -1 id makes the cancel listener skip it.
        module.shownBannerEventId = module.addEvent("banner_show", showEvent.timestamp, map);
        if (module.shownBannerEventId >= 0) {
            module.shownBanner = showEvent;
        }
    }
}
