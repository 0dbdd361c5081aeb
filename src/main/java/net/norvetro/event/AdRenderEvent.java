package net.norvetro.event;

import net.norvetro.Event;
import net.norvetro.banner.Banner;

public class AdRenderEvent extends Event {
    public final Banner ad;
    public final String label;
    public final boolean fromCache;

    /**
     * The cached argument is stored as fromCache, marking a render served without a fresh load.
     */
    private AdRenderEvent(long localTime, Banner ad, String label, boolean cached) {
        super(localTime);
        this.ad = ad;
        this.label = label;
        this.fromCache = cached;
    }

    /**
     * Stamps the render with the current wall-clock time in milliseconds.
     */
    public AdRenderEvent(Banner ad, String label, boolean fromCache) {
        this(System.currentTimeMillis(), ad, label, fromCache);
    }
}
