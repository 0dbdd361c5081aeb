package net.norvetro.event;

import net.norvetro.Event;
import net.norvetro.banner.Banner;

public class BannerInnerLinkEvent extends Event {
    public final Banner ad;
    public final boolean offline;
    public final String label;
    public final String url;

    /**
     * The url is the link opened; the offline flag tells whether the device was offline when the
     * event was made.
     */
    private BannerInnerLinkEvent(long localTime, Banner ad, String label, boolean offline, String url) {
        super(localTime);
        this.ad = ad;
        this.offline = offline;
        this.label = label;
        this.url = url;
    }

    /**
     * Stamps the inner link open with the current wall-clock time in milliseconds.
     */
    public BannerInnerLinkEvent(Banner ad, String label, boolean offline, String url) {
        this(System.currentTimeMillis(), ad, label, offline, url);
    }
}
