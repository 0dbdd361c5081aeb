/*
 * Source of banners bound to a Context, with listener registration and an enabled switch.
 */
package net.norvetro;

import android.content.Context;

import java.util.List;

public interface BannerProvider {
	
	List getBanners();
	
	void addListener(ProviderListener listener);
	
	void setEnabled(boolean enabled);
	
	Context getContext();
}
