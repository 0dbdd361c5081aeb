/*
 * Chainable builder for MediaSource. The URL and type start null, so build throws until both are
 * set. The aspect ratio defaults to 0, which ContentData accepts only with DISTORT.
 */
package net.norvetro.banner;

public final class MediaSourceBuilder {

	private String dataUrl;
	private ContentType contentType;
	private double aspectRatio;
	
	public MediaSourceBuilder() {
		this.aspectRatio = 0;
	}
	
	public final MediaSource build() {
		return new MediaSource(this.dataUrl, this.contentType, this.aspectRatio);
	}
	
	public final MediaSourceBuilder setAspectRatio(double aspectRatio) {
		this.aspectRatio = aspectRatio;
		return this;
	}
	
	public final MediaSourceBuilder setDataUrl(String dataUrl) {
		this.dataUrl = dataUrl;
		return this;
	}
	
	public final MediaSourceBuilder setContentType(ContentType contentType) {
		this.contentType = contentType;
		return this;
	}
}
