/*
 * Event carrying a timestamp and a delay, both fixed at construction.
 */
package net.norvetro.ads;

import net.norvetro.Event;

public class DurationEvent extends Event {
	public final long delay;
	public DurationEvent(long timestamp, long delay) {
		super(timestamp);
		this.delay = delay;
	}
}
