/*
 * Place of type FULLSCREEN with no extra fields, so it equals any other full-screen place.
 */
package net.norvetro.banner;

public final class FullScreenBannerPlace extends BannerPlace {

	public FullScreenBannerPlace() {
		super(PlaceType.FULLSCREEN);
	}
	
	@Override
    public final String toString() {
    	return "[BannerPlaceFullScreen]";
    }
}
