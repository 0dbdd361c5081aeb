/*
 * Base for banner positions, tagged with a PlaceType. The base equality compares only the type,
 * and subclasses add their own fields to equals, hashCode and toString.
 */
package net.norvetro.banner;

public abstract class BannerPlace {
	
	public final PlaceType type;

	public BannerPlace(PlaceType placeType) {
		if (placeType == null) {
			throw new IllegalArgumentException("Argument 'bannerPlaceType' must not be null");
		}
		this.type = placeType;
	}

	@Override
    public boolean equals(Object obj) {
        return obj instanceof BannerPlace && this.type == ((BannerPlace)obj).type;
    }
    
    @Override
    public int hashCode() {
    	return this.type.hashCode();
    }
    
    @Override
    public String toString() {
    	return "[BannerPlace " + this.type.name() + "]";
    }
}
