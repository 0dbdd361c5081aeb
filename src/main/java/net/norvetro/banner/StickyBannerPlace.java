/*
 * Place of type STICKY with a required StickMode. Two sticky places are equal only with the same
 * mode, and the hash adds the mode's hash to the type's, so equal places hash alike.
 */
package net.norvetro.banner;

public final class StickyBannerPlace extends BannerPlace {

	public final StickMode stickMode;
	
	public StickyBannerPlace(StickMode stickMode) {
		super(PlaceType.STICKY);
		if (stickMode == null) {
			throw new IllegalArgumentException("Argument 'stickMode' must not be null");
		}
		this.stickMode = stickMode;
	}
	
	@Override
    public final boolean equals(Object obj) {
        return super.equals(obj) && obj instanceof StickyBannerPlace
        		&& ((StickyBannerPlace)obj).stickMode == this.stickMode;
    }
	
	@Override
    public final int hashCode() {
    	return super.hashCode() + this.stickMode.hashCode();
    }
    
    @Override
    public final String toString() {
    	return "[BannerPlaceSticky " + this.stickMode.name() + "]";
    }
}
