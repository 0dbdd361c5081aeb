/*
 * Type tags for banner places; allTypes returns a new array each call.
 */
package net.norvetro.banner;

public enum PlaceType {
	SIDE, FULLSCREEN, STICKY, STATIC;
	
	public static PlaceType[] allTypes() {
		return PlaceType.values().clone();
	}
}
