package net.norvetro.event;

import net.norvetro.Event;
import net.norvetro.banner.Banner;

public class BannerCancelEvent extends Event {
    public final Banner ad;
    public final String label;

    private BannerCancelEvent(long localTime, Banner ad, String label, boolean testMode) {
        super(localTime);
        this.ad = ad;
        this.label = label;
    }

    /**
     * Stamps the event with the current wall-clock time in milliseconds since the epoch.
     */
    public BannerCancelEvent(Banner ad, String label, boolean testMode) {
        this(System.currentTimeMillis(), ad, label, testMode);
    }
}
