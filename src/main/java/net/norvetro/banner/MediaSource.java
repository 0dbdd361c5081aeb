/*
 * One orientation's media: a non-empty data URL, a content type and a non-negative aspect ratio. A
 * ratio of 0 passes here, but ContentData rejects it unless the scale mode is DISTORT.
 */
package net.norvetro.banner;

public final class MediaSource {

	public final String dataUrl;
	public final ContentType contentType;
	public final double aspectRatio;
	
	public MediaSource(String dataUrl, ContentType contentType, double aspectRatio) {
		super();
		if (dataUrl == null || "".equals(dataUrl)) {
			throw new IllegalArgumentException("Argument 'dataUrl' must not be null nor empty");
		}
		if (contentType == null) {
			throw new IllegalArgumentException("Argument 'contentType' must not be null");
		}
		if (aspectRatio < 0) {
			throw new IllegalArgumentException("Argument 'aspectRatio' must not be less than zero");
		}
		this.dataUrl = dataUrl;
		this.contentType = contentType;
		this.aspectRatio = aspectRatio;
	}
}
