/*
 * Turns each banner link-open event into a statistics record: the banner id, section and offline
 * flag go into a map, which is queued on the StatSendModule as "banner_link_open" with the event's
 * own timestamp.
 */
package net.norvetro.ads;

import java.util.HashMap;
import java.util.Map;

import net.norvetro.Event;
import net.norvetro.EventListener;
import net.norvetro.event.BannerLinkOpenEvent;

final class BannerLinkOpenListener extends EventListener {

  private StatSendModule module;

  BannerLinkOpenListener(StatSendModule _module) {
    module = _module;
  }

  @Override
  public final void onEvent(Event _event) {
    // The cast assumes this listener is only registered for BannerLinkOpenEvent; any other event type
    // throws ClassCastException.
    BannerLinkOpenEvent e = (BannerLinkOpenEvent) _event;
    // Flat key/value pairs; the loop below reads even slots as keys and odd slots as values.
    Object[] pairs = new Object[] {
            "banner_id", e.ad.id,
            "section", e.section,
            "offline", e.offline};
    Map map = new HashMap();
    for (int i = 0; i < pairs.length; i += 2) {
      map.put((String) pairs[i], pairs[i + 1]);
    }
    module.addEvent("banner_link_open", e.timestamp, map);
  }
}
