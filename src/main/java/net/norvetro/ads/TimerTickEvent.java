/*
 * Posted by each timer tick, carrying that timer's ID and the current time.
 */
package net.norvetro.ads;

import net.norvetro.Event;

public class TimerTickEvent extends Event {
	public final int timerId;
	public TimerTickEvent(int timerId) {
		this(System.currentTimeMillis(), timerId);
	}
	private TimerTickEvent(long timestamp, int timerId) {
		super(timestamp);
		this.timerId = timerId;
	}
}
