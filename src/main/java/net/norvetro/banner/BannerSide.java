/*
 * Edges a side banner can attach to; allSides returns a new array each call.
 */
package net.norvetro.banner;

public enum BannerSide {
	TOP, BOTTOM, LEFT, RIGHT;
	
	public static BannerSide[] allSides() {
		return BannerSide.values().clone();
	}
}
