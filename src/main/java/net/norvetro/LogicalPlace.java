/*
 * Abstract screen slot that matches banners by place type. acceptsPlace returns true only for a
 * non-null place whose type equals the one given at construction, and subclasses may override it.
 */
package net.norvetro;

import net.norvetro.banner.BannerPlace;
import net.norvetro.banner.PlaceType;

public abstract class LogicalPlace {

	private final PlaceType bannerPlaceType;
	
	public LogicalPlace(PlaceType placeType) {
		if (placeType == null) {
			throw new IllegalArgumentException("Argument 'bannerPlaceType' must not be null");
		}
		this.bannerPlaceType = placeType;
	}
	
	public boolean acceptsPlace(BannerPlace place) {
		return place != null && place.type == this.bannerPlaceType;
	}
}
