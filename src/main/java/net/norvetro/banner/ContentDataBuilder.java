package net.norvetro.banner;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable builder; defaults to FIT, which needs a positive aspect ratio on every media source set.
 */
public final class ContentDataBuilder {

	private boolean transparent;
	private boolean showCloseButton;
	private List extras;
	private ScaleMode scaleMode;
	private MediaSource portraitData;
	private MediaSource landscapeData;
	
	public ContentDataBuilder() {
		this.transparent = false;
		this.showCloseButton = false;
		this.extras = new ArrayList();
		// FIT rejects aspect ratio 0 in ContentData, so media built with the MediaSourceBuilder
		// default fails unless the ratio or mode is changed.
		this.scaleMode = ScaleMode.FIT;
	}
	
	public final ContentData build() {
		return new ContentData(
				this.transparent, this.showCloseButton, this.extras,
				this.scaleMode, this.portraitData, this.landscapeData
			);
	}
	
	public final ContentDataBuilder addExtra(String s) {
		// The list is passed on at build and copied by ContentData, so later additions do not
		// change built content.
		this.extras.add(s);
		return this;
	}

	public final ContentDataBuilder setScaleMode(ScaleMode scaleMode) {
		this.scaleMode = scaleMode;
		return this;
	}
	
	public final ContentDataBuilder setPortraitData(
			MediaSource portraitData) {
		this.portraitData = portraitData;
		return this;
	}

	public final ContentDataBuilder setTransparent(boolean transparent) {
		this.transparent = transparent;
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
