/*
 * Event recording a cancelled banner and its section name; the public constructor stamps it with
 * the current wall-clock time in milliseconds.
 */
package net.norvetro.event;

import net.norvetro.Event;
import net.norvetro.banner.Banner;

public class BannerCancelEvent extends Event {
    public final Banner ad;
    public final String section;

    private BannerCancelEvent(long localTime, Banner ad, String section, boolean testMode) {
        super(localTime);
        this.ad = ad;
        this.section = section;
    }

    public BannerCancelEvent(Banner ad, String section, boolean testMode) {
        this(System.currentTimeMillis(), ad, section, testMode);
    }
}
