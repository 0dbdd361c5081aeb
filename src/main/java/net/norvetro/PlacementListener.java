/*
 * Told when a BannerPlacement has shown a banner and when it has hidden it.
 */
package net.norvetro;

public interface PlacementListener {

	void onShow(BannerPlacement placement);
	
	void onHide();
}
