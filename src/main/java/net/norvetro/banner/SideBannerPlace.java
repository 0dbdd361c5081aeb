/*
 * Place of type SIDE attached to one BannerSide, with an overlay flag. Two side places are equal
 * only when side and overlay both match. hashCode leaves overlay out, but equal places still get
 * equal hashes.
 */
package net.norvetro.banner;

public final class SideBannerPlace extends BannerPlace {

	public final BannerSide side;
	public final boolean overlay;
	
	public SideBannerPlace(BannerSide side, boolean overlay) {
		super(PlaceType.SIDE);
		if (side == null) {
			throw new IllegalArgumentException("Argument 'side' must not be null");
		}
		this.side = side;
		this.overlay = overlay;
	}
	
	@Override
    public final boolean equals(Object obj) {
        return super.equals(obj) && obj instanceof SideBannerPlace
        		&& ((SideBannerPlace)obj).side == this.side
        		&& ((SideBannerPlace)obj).overlay == this.overlay;
    }
    
    @Override
    public final int hashCode() {
    	return super.hashCode() + this.side.hashCode();
    }
    
    @Override
    public final String toString() {
    	return "[BannerPlaceSide " + this.side.name() + "]";
    }
}
