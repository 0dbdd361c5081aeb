/*
 * Place of type STATIC named by a non-null container name. Two static places are equal only with
 * equal names, and the hash adds the name's hash to the type's.
 */
package net.norvetro.banner;

public final class StaticBannerPlace extends BannerPlace {

	public final String containerName;
	
	public StaticBannerPlace(String containerName) {
		super(PlaceType.STATIC);
		if (containerName == null) {
			throw new IllegalArgumentException("Argument 'containerName' must not be null");
		}
		this.containerName = containerName;
	}
	
	@Override
    public final boolean equals(Object obj) {
        return super.equals(obj) && obj instanceof StaticBannerPlace
        		&& ((StaticBannerPlace)obj).containerName.equals(this.containerName);
    }
	
	@Override
    public final int hashCode() {
    	return super.hashCode() + this.containerName.hashCode();
    }
    
    @Override
    public final String toString() {
    	return "[BannerPlaceStatic " + this.containerName + "]";
    }
}
