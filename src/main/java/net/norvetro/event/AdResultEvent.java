package net.norvetro.event;

import net.norvetro.Event;
import net.norvetro.banner.Banner;

public class AdResultEvent extends Event {
    public final Banner ad;
    public final boolean success;
    public final String label;
    public final String message;

    /**
     * The success flag and message describe the outcome for the given banner and label.
     */
    private AdResultEvent(long localTime, Banner ad, String label, boolean success, String message) {
        super(localTime);
        this.ad = ad;
        this.success = success;
        this.label = label;
        this.message = message;
    }

    /**
     * Stamps the result with the current wall-clock time in milliseconds.
     */
    public AdResultEvent(Banner ad, String label, boolean success, String message) {
        this(System.currentTimeMillis(), ad, label, success, message);
    }
}
