/*
 * Chainable builder for ContentData. By default content is not external, has no close button, has
 * an empty knock-on URL list and uses FIT. Both sources start null, so at least one must be set
 * before build. build hands the values to the ContentData constructor, which validates them and
 * copies the URL list, so later addKnockOnShowUrl calls do not affect objects already built.
 */
package net.norvetro.banner;

import java.util.ArrayList;
import java.util.List;

public final class ContentDataBuilder {

	private boolean external;
	private boolean showCloseButton;
	private List knockOnShowUrls;
	private ScaleMode scaleMode;
	private MediaSource portraitData;
	private MediaSource landscapeData;
	
	public ContentDataBuilder() {
		this.external = false;
		this.showCloseButton = false;
		this.knockOnShowUrls = new ArrayList();
		this.scaleMode = ScaleMode.FIT;
	}
	
	public final ContentData build() {
		return new ContentData(
				this.external, this.showCloseButton, this.knockOnShowUrls,
				this.scaleMode, this.portraitData, this.landscapeData
			);
	}
	
	public final ContentDataBuilder addKnockOnShowUrl(String s) {
		this.knockOnShowUrls.add(s);
		return this;
	}

	public final ContentDataBuilder setScaleMode(ScaleMode scaleMode) {
		// A null here makes build throw.
		this.scaleMode = scaleMode;
		return this;
	}
	
	public final ContentDataBuilder setPortraitData(
			MediaSource portraitData) {
		this.portraitData = portraitData;
		return this;
	}

	public final ContentDataBuilder setExternal(boolean external) {
		this.external = external;
		return this;
	}
	
	public final ContentDataBuilder setLandscapeData(
			MediaSource landscapeData) {
		this.landscapeData = landscapeData;
		return this;
	}

	public final ContentDataBuilder setShowCloseButton(
			boolean showCloseButton) {
		this.showCloseButton = showCloseButton;
		return this;
	}
}
