/*
 * App-start event, stamped with the current time when none is given.
 */
package net.norvetro.ads;

import net.norvetro.Event;

public class AppStartedEvent extends Event {
	public AppStartedEvent() {
		this(System.currentTimeMillis());
	}
	public AppStartedEvent(long timestamp) {
		super(timestamp);
	}
}
