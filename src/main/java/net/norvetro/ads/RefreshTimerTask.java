/*
 * Runs on the main handler and places every pending show that is due. It then reschedules itself
 * for the earliest show still waiting, and at least once a minute.
 */
package net.norvetro.ads;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.norvetro.SectionContext;

final class RefreshTimerTask implements Runnable {
    
    private BannerModule module;

    RefreshTimerTask(BannerModule module) {
        this.module = module;
    }

    @Override
    public final void run() {
        final long now = System.currentTimeMillis();
        // Shows due within the next 50 ms are placed now rather than on another run.
        final long expire = now + 50L;
        final Set<SectionContext> done = new HashSet<SectionContext>();
        long interval = Long.MAX_VALUE;

        for (PendingShow pending : new ArrayList<PendingShow>(module.pendingShows.values())) {

            long startTime;
            long waitTime;
            
            // A null key means a plain wait from the place's enter time; otherwise the wait runs
            // from the trigger's last firing plus its delay.
            if (pending.key == null) {
                startTime = module.getEnterTime(pending.place);
                waitTime = pending.slot.bannerData.showAfterWaitingMillis;
            } else {
                startTime = module.triggerStates.get(pending.key).lastFiredTime;
                waitTime = pending.slot.bannerData.showTriggers.get(pending.key).delay;
            }
            
            if (startTime + waitTime <= expire) {
                if (module.tryPlaceBanner(pending.place,
                        new BannerSlot(module, pending.slot.bannerData, false))) {
                    done.add(pending.place);
                    // A placed slot is deferred and loses one show, which keeps it out of
                    // findCandidate until the queue is reordered. A trigger's count resets, so it
                    // must fire again, and the host's logical place is recorded.
                    pending.slot.deferred = true;
                    pending.slot.remainingShows--;
                    
                    if (pending.key != null) {
                        module.triggerStates.get(pending.key).firedCount = 0;
                        module.triggerStates.get(pending.key).shownPlaces
                                .add(pending.place.getHost().getLogicalPlace());
                    }
                }
            } else {
                interval = (interval > startTime + waitTime ? 
                        startTime + waitTime : interval);
            }
        }
        
        // remove all placed pending tasks
        for (SectionContext context : done) {
            module.pendingShows.remove(context);
        }
        // Example: at now = 1000 with one show due at 1100, the next run comes after 100 ms; with
        // nothing waiting, interval stays Long.MAX_VALUE and the delay is capped at 60000.
        module.scheduleCheck(Math.min(interval - now, 60000L));
    }
}
