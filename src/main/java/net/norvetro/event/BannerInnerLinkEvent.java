package net.norvetro.event;

import net.norvetro.Event;
import net.norvetro.banner.Banner;

/**
 * Fields are stored as given, with no null or format check on banner, section or url. Only the
 * private constructor accepts an explicit time.
 */
public class BannerInnerLinkEvent extends Event {
    public final Banner ad;
    public final boolean offline;
    public final String section;
    public final String url;

    /**
     * The url is the link opened; the offline flag tells whether the device was offline when the
     * event was made.
     */
    private BannerInnerLinkEvent(long localTime, Banner ad, String section, boolean offline, String url) {
        super(localTime);
        this.ad = ad;
        this.offline = offline;
        this.section = section;
        this.url = url;
    }

    /**
     * Stamps the inner link open with the current wall-clock time in milliseconds.
     */
    public BannerInnerLinkEvent(Banner ad, String section, boolean offline, String url) {
        this(System.currentTimeMillis(), ad, section, offline, url);
    }
}
