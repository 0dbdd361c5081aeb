package net.norvetro.ads;

import net.norvetro.Event2;

public class DurationEvent extends Event2 {
	public final long delay;
	/**
	 * The delay is stored as given; no unit or range is enforced.
	 */
	public DurationEvent(long timestamp, long delay) {
		super(timestamp);
		this.delay = delay;
	}
}
