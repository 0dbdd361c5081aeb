/*
 * Lists the animation kinds; BannerResources builds one Android animation for each, and copyValues
 * returns a fresh array.
 */
package net.norvetro.ads;

public enum AnimationType {

	APPEAR,
	DISAPPEAR,

	GROW_FROM_BOTTOM,
	GROW_FROM_LEFT,
	GROW_FROM_RIGHT,
	GROW_FROM_TOP,

	SHRINK_FROM_BOTTOM,
	SHRINK_FROM_LEFT,
	SHRINK_FROM_RIGHT,
	SHRINK_FROM_TOP;

	public static AnimationType[] copyValues() { return AnimationType.values().clone(); }
}
