/*
 * On any event, sets the timer module's running flag and resumes each timer, so timers scheduled
 * afterwards start at once.
 */
package net.norvetro.ads;

import java.util.Collection;

import net.norvetro.Event;
import net.norvetro.EventListener;

final class ResumeHandler extends EventListener {
	private TimerModule owner;
	ResumeHandler(TimerModule owner) {
		this.owner = owner;
	}
	@Override
	public final void onEvent(Event e) {
		owner.running = true;
		for (Timer t : (Collection<Timer>) owner.timers.values()) {
			t.resume();
		}
	}
}
