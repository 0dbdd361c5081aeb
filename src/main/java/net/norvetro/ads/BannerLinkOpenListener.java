package net.norvetro.ads;

import net.norvetro.Event2;
import net.norvetro.EventListener;
import net.norvetro.event.AdRenderEvent;

final class BannerLinkOpenListener extends EventListener {

  private StatSendModule module;

  BannerLinkOpenListener(StatSendModule _module) {
    module = _module;
  }

  @Override
  public final void onEvent(Event2 _event) {
    // The cast assumes this listener is only registered for AdRenderEvent; any other event type
    // throws ClassCastException.
    AdRenderEvent e = (AdRenderEvent) _event;
    // Keys and values alternate in the array, so the pairs must stay in key, value order.
    StatSendModule.addEvent(
        module,
        "banner_link_open",
        e.timestamp,
        new Object[] {
            "banner_id", e.ad.id,
            "section", e.label,
            "offline", e.fromCache});
  }
}
