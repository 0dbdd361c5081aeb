/*
 * Turns ticks of the pool module's two timers into load attempts; accepts filters out ticks from
 * any other timer.
 */
package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.EventListener;

final class LoadTimerListener extends EventListener {
    private BannerPoolModule module;

    LoadTimerListener(BannerPoolModule module) {
        this.module = module;
    }

    @Override
    public final void onEvent(Event event) {
        // A first-load tick only retries a load that was already asked for; a refresh tick also
        // asks for a new one.
        if (((TimerTickEvent) event).timerId == module.firstLoadTimerId) {
            module.scheduleLoad();
        } else {
            module.pending = true;
            module.scheduleLoad();
        }
    }

    @Override
    public final boolean accepts(Event event) {
        TimerTickEvent tickEvent = (TimerTickEvent) event;
        return (tickEvent.timerId == module.firstLoadTimerId || tickEvent.timerId == module.refreshTimerId);
    }
}
