/*
 * Content sizing choices; BannerPlacement builds a different layout for each.
 */
package net.norvetro.banner;

public enum ScaleMode {
	FIT, CROP, DISTORT;
}
