package net.norvetro.ads;

import net.norvetro.Event;

/**
 * Event fired on screen orientation changes.
 */
public class ScreenOrientationEvent extends Event {

	/**
	 * True when the former orientation was portrait.
	 */
	public boolean portrait;

	public long duration;

}
