/*
 * Event posted by BannerProviderRegistry when a provider is newly registered; the timestamp comes
 * from creation time, and a null provider is rejected.
 */
package net.norvetro;

public class ProviderAddedEvent extends Event {

	public final BannerProvider provider;
	
	public ProviderAddedEvent(BannerProvider provider) {
		this(System.currentTimeMillis(), provider);
	}
	
	private ProviderAddedEvent(long timestamp, BannerProvider provider) {
		super(timestamp);
		if (provider == null) {
			throw new IllegalArgumentException("Argument 'provider' must not be null");
		}
		this.provider = provider;
	}

}
