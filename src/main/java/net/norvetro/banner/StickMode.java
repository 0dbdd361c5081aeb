/*
 * Ends a sticky banner can stick to; allModes returns a new array each call.
 */
package net.norvetro.banner;

public enum StickMode {
	BEGIN, END;
	
	public static StickMode[] allModes() {
		return StickMode.values().clone();
	}
}
