package net.norvetro.event;

import net.norvetro.Event;
import net.norvetro.banner.Banner;

public class AdCloseEvent extends Event {
    public final Banner ad;
    public final String label;
    public final boolean byUser;

    /**
     * The byUser flag separates closes the user asked for from ones the code triggered.
     */
    private AdCloseEvent(long localTime, Banner ad, String label, boolean byUser) {
        super(localTime);
        this.ad = ad;
        this.label = label;
        this.byUser = byUser;
    }

    /**
     * Stamps the close with the current wall-clock time in milliseconds.
     */
    public AdCloseEvent(Banner ad, String label, boolean byUser) {
        this(System.currentTimeMillis(), ad, label, byUser);
    }
}
