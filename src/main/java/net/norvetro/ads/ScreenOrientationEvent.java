package net.norvetro.ads;

import net.norvetro.Event2;

/**
 * Event fired on screen orientation changes.
 */
public class ScreenOrientationEvent extends Event2 {

	/**
	 * True when the former orientation was portrait.
	 */
	public boolean portrait;

	public long timestamp2;

}
