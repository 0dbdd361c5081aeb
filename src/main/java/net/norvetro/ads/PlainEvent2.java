package net.norvetro.ads;

import net.norvetro.Event;

/**
 * An event with no payload beyond its timestamp.
 */
public class PlainEvent2 extends Event {
	public PlainEvent2() {
		this(System.currentTimeMillis());
	}
	public PlainEvent2(long timestamp) {
		super(timestamp);
	}
}
