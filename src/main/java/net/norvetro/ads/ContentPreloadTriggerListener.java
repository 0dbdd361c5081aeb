/*
 * Asks the preloader to start loading on each tick of its own timer.
 */
package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.EventListener;

final class ContentPreloadTriggerListener extends EventListener {
    private ContentPreloaderModule module;

    ContentPreloadTriggerListener(ContentPreloaderModule module) {
        super();
        this.module = module;
    }

    @Override
    public final boolean accepts(Event event) {
        // Ticks from other timers are ignored; the listener is registered only for TimerTickEvent,
        // so the cast holds.
        return ((TimerTickEvent) event).timerId == module.preloadTimerId;
    }

    @Override
    public final void onEvent(final Event event) {
        module.scheduleLoad();
    }
}
