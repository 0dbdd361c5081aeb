/*
 * On any event, clears the timer module's running flag and pauses each timer, so timers scheduled
 * afterwards stay idle.
 */
package net.norvetro.ads;

import java.util.Collection;

import net.norvetro.Event;
import net.norvetro.EventListener;

final class PauseHandler extends EventListener {
	private TimerModule owner;
	PauseHandler(TimerModule owner) {
		this.owner = owner;
	}
	@Override
	public final void onEvent(Event e) {
		owner.running = false;
		for (Timer t : (Collection<Timer>) owner.timers.values()) {
			t.pause();
		}
	}
}
