/*
 * Immutable description of one banner content in portrait and/or landscape form. The constructor
 * requires a scale mode, at least one orientation, a non-zero aspect ratio on each present source
 * unless the mode is DISTORT, and the same content type on both sources. The shared content type
 * is then taken from whichever source exists, and the knock-on URL list is kept as a read-only
 * copy.
 */
package net.norvetro.banner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ContentData {

	public final ContentType contentType;
	public final boolean external;
	public final boolean showCloseButton;
	public final List knockOnShowUrls;
	public final ScaleMode scaleMode;
	public final MediaSource portraitData;
	public final MediaSource landscapeData;
	
	public ContentData(boolean external, boolean showCloseButton,
			List knockOnShowUrls, ScaleMode scaleMode,
			MediaSource portraitData, MediaSource landscapeData) {
		super();
		if (scaleMode == null) {
			throw new IllegalArgumentException("Argument 'scaleMode' must not be null");
		}
		// Example: FIT with a portrait ratio of 0 throws, while DISTORT with ratio 0 passes;
		// MediaSource already rules out negatives.
		if ((scaleMode != ScaleMode.DISTORT)
				&& (portraitData != null && portraitData.aspectRatio == 0
					|| landscapeData != null && landscapeData.aspectRatio == 0)) {
			throw new IllegalArgumentException(
					"Argument 'aspectRatio' must be greater than zero when 'scaleMode' is not set to 'DISTORT'");
		}
		if (portraitData == null && landscapeData == null) {
			throw new IllegalArgumentException("Portrait and landscape content data must not be both null");
		}
		if (portraitData != null && landscapeData != null
				&& portraitData.contentType != landscapeData.contentType) {
			throw new IllegalArgumentException(
					"'contentType' of the portrait and landscape contents must match");
		}
		// Portrait is read first when both exist; the check above makes both types equal anyway.
		this.contentType = portraitData == null ? landscapeData.contentType : portraitData.contentType;
		this.external = external;
		this.showCloseButton = showCloseButton;
		this.scaleMode = scaleMode;
		this.portraitData = portraitData;
		this.landscapeData = landscapeData;
		
		// A null list becomes an empty one; a given list is copied and made read-only.
		if (knockOnShowUrls == null) {
			this.knockOnShowUrls = Collections.unmodifiableList(new ArrayList());
		} else {
			this.knockOnShowUrls = Collections.unmodifiableList(new ArrayList(knockOnShowUrls));
		}
	}

}
