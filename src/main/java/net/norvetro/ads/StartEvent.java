package net.norvetro.ads;

import net.norvetro.Event2;

public class StartEvent extends Event2 {
	public final String name;
	public final long delay;
	
	/**
	 * The caller supplies the timestamp; name and delay are stored as given.
	 */
	public StartEvent(long timestamp, String name, long delay) {
		super(timestamp);
		this.name = name;
		this.delay = delay;
	}

	
}
