/*
 * Callback that BannerContainer calls each time its computed availability flips.
 */
package net.norvetro.views;

public interface AvailabilityListener {
	public void onAvailabilityChanged(BannerContainer container, boolean availability);
}
