package net.norvetro.event;

import net.norvetro.Event;
import net.norvetro.banner.Banner;

public class PlaceEvent extends Event {
    public final Banner place;
    public final String label;

    private PlaceEvent(long localTime, Banner place, String label, boolean testMode) {
        super(localTime);
        this.place = place;
        this.label = label;
    }

    /**
     * Stamps the event with the current wall-clock time in milliseconds since the epoch.
     */
    public PlaceEvent(Banner place, String label, boolean testMode) {
        this(System.currentTimeMillis(), place, label, testMode);
    }
}
