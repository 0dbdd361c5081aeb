package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.EventListener;
import net.norvetro.event.BannerCancelEvent;

/**
 * On a cancel, forgets the remembered show; it also drops that event when banner and section match.
 */
final class BannerCancelListener extends EventListener {
    private StatSendModule module;

    BannerCancelListener(StatSendModule module) {
        super();
        this.module = module;
    }

    @Override
    public final void onEvent(Event event) {
        // The cast throws ClassCastException for any event that is not a BannerCancelEvent.
        BannerCancelEvent closeEvent = (BannerCancelEvent) event;
        // Any cancel clears the remembered show, whether or not it matched.
        if (module.shownBanner != null && module.shownBannerEventId >= 0) {
            // Drop the pending show event when the same banner is cancelled in the same section
            if (module.shownBanner.section != null && module.shownBanner.section.equals(closeEvent.section) && module.shownBanner.ad.id.equals(closeEvent.ad.id)) {
                // Removed from storage as well as memory so it is not sent after a restart either.
                module.eventStorage.remove("" + module.shownBannerEventId);
                // Storage is keyed by the id as a string, while memory is keyed by the numeric id.
                module.pendingEvents.remove(module.shownBannerEventId);
            }

            module.shownBanner = null;
            // -1 marks that no show is remembered, since the check above requires a non-negative
            // id.
            module.shownBannerEventId = -1;
        }
    }
}
