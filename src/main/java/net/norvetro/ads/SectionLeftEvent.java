/*
 * Event holding a name and a delay, which SectionLeaveHandler casts to and forwards.
 */
package net.norvetro.ads;

import net.norvetro.Event;

public class SectionLeftEvent extends Event {
	public final String name;
	public final long delay;
	
	public SectionLeftEvent(long timestamp, String name, long delay) {
		super(timestamp);
		this.name = name;
		this.delay = delay;
	}

	
}
