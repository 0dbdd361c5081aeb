/*
 * Callbacks listing placements whose banners a provider added or removed.
 */
package net.norvetro;

public interface ProviderListener {
	
	void onBannersAdded(BannerPlacement... placements);
	
	void onBannersRemoved(BannerPlacement... placements);

}
