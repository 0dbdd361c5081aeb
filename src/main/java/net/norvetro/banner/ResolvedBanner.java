/*
 * Flattens one Banner into the values needed to show it in one orientation, in either its normal
 * or its expanded form. create returns null instead of throwing when expanded content is asked for
 * but absent, or when the chosen content has no source for the orientation. The private
 * constructor then copies the content settings plus the chosen source's URL and ratio. Equality
 * uses banner id, expanded flag and orientation.
 */
package net.norvetro.banner;

import java.util.List;
import java.util.Set;

public final class ResolvedBanner {

	public final BannerPlace place;
	public final Set sections;
	public final String url;
	public final boolean expandable;
	public final String dataUrl;
	public final ContentType contentType;
	public final boolean external;
	public final List knockOnShowUrls;
	public final boolean showCloseButton;
	public final ScaleMode scaleMode;
	public final double aspectRatio;
	public final boolean landscape;
	private boolean expanded;
	private String bannerId;
	
	private ResolvedBanner(Banner banner, boolean expanded, boolean landscape) {
		super();
		if (banner == null) {
			throw new IllegalArgumentException("Argument 'banner' must not be null");
		}
		if (expanded && !banner.isExpandable()) {
			throw new IllegalArgumentException("Banner is not expandable: cannot create expanded version");
		}
		
		this.bannerId = banner.id;
		this.landscape = landscape;
		this.expanded = expanded;
		// True only for the normal form of a banner that has expanded content, so an expanded form
		// is never expandable again.
		this.expandable = banner.isExpandable() && !expanded;
		this.sections = banner.sections;
		// The expanded form always uses a new full-screen place instead of the banner's own place.
		this.place = expanded ? new FullScreenBannerPlace() : banner.place;
		this.url = banner.url;
		
		ContentData contentData = expanded ? banner.expandedContent : banner.content;
		MediaSource src = landscape ? contentData.landscapeData : contentData.portraitData;
		this.showCloseButton = contentData.showCloseButton;
		this.contentType = contentData.contentType;
		this.external = contentData.external;
		this.knockOnShowUrls = contentData.knockOnShowUrls;
		this.scaleMode = contentData.scaleMode;
		this.dataUrl = src.dataUrl;
		this.aspectRatio = src.aspectRatio;
	}
	
	/**
	 * Example: landscape true on content with only portraitData returns null. A null banner fails
	 * with NullPointerException.
	 */
	public static ResolvedBanner create(Banner banner, boolean expanded, boolean landscape) {
		ResolvedBanner resolved = null;
		if (expanded && !banner.isExpandable()) {
			// Not expandable
		} else {
			ContentData contentData = expanded ? banner.expandedContent : banner.content;
			if ((landscape && contentData.landscapeData == null)
					|| (!landscape && contentData.portraitData == null)) {
				// No content for the requested orientation
			} else {
				resolved = new ResolvedBanner(banner, expanded, landscape);
			}
		}
		return resolved;
    }
	
	@Override
    public final boolean equals(Object obj) {
		if (obj instanceof ResolvedBanner && ((ResolvedBanner)obj).bannerId.equals(this.bannerId)
    			&& ((ResolvedBanner)obj).expanded == this.expanded
    			&& ((ResolvedBanner)obj).landscape == this.landscape) {
			return true;
    	} else {
    		return false;
    	}
    }
    
    @Override
    public final int hashCode() {
    	// Hash uses the id only, which still agrees with equals because equal objects share an id.
    	return this.bannerId.hashCode();
    }
}
