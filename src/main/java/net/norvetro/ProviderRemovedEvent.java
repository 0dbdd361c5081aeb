package net.norvetro;

/**
 * Event carrying a provider that has been removed, stamped with the current time; a null provider
 * is rejected.
 */
public class ProviderRemovedEvent extends Event {

    public final BannerProvider provider;

    public ProviderRemovedEvent(final BannerProvider provider) {
        // The timestamp is taken when the event is created, not when it is dispatched.
        this(System.currentTimeMillis(), provider);
    }

    private ProviderRemovedEvent(final long timestamp, final BannerProvider provider) {
        super(timestamp);

        if (provider == null) {
            throw new IllegalArgumentException("Argument 'provider' must not be null");
        }

        this.provider = provider;
    }

}
