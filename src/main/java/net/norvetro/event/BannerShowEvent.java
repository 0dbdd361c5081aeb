package net.norvetro.event;

import net.norvetro.Event;
import net.norvetro.banner.Banner;

/**
 * Fields are kept exactly as passed, with no null check on banner or section. Only the private
 * constructor accepts an explicit time.
 */
public class BannerShowEvent extends Event {
    public final Banner ad;
    public final String section;
    public final boolean offline;

    /**
     * The offline flag tells whether the device was offline when the event was made.
     */
    private BannerShowEvent(long localTime, Banner ad, String section, boolean offline) {
        super(localTime);
        this.ad = ad;
        this.section = section;
        this.offline = offline;
    }

    /**
     * Stamps the show with the current wall-clock time in milliseconds.
     */
    public BannerShowEvent(Banner ad, String section, boolean offline) {
        this(System.currentTimeMillis(), ad, section, offline);
    }
}
