package net.norvetro.ads;

import android.content.Context;

import net.norvetro.Event;

/**
 * Signifies that the user left the context of a section.
 */
public class PauseEvent extends Event {
	// The identifier and context are accepted but not stored.
	private PauseEvent(long timestamp, String uid, Context context) {
		// Only the timestamp reaches the base event, so listeners cannot tell which section
		// paused.
		super(timestamp);
	}
	public PauseEvent(String uid, Context context) {
		this(System.currentTimeMillis(), uid, context);
	}
}
