package net.norvetro.event;

import net.norvetro.Event;
import net.norvetro.banner.Banner;

public class AdEvent extends Event {
    public final Banner ad;
    public final String label;
    public final boolean visible;

    /**
     * The session argument is what ends up in the visible field.
     */
    private AdEvent(long localTime, Banner ad, String label, boolean session) {
        super(localTime);
        this.ad = ad;
        this.label = label;
        this.visible = session;
    }

    /**
     * Stamps the event with the current wall-clock time in milliseconds.
     */
    public AdEvent(Banner ad, String label, boolean session) {
        this(System.currentTimeMillis(), ad, label, session);
    }
}
