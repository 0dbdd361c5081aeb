package net.norvetro.ads;

import java.util.HashSet;

final class PlaceState {
    /**
     * Counts how often the event has fired since a triggered show last reset it.
     */
    public int shownCount = 0;
    public long lastShownTime;
    /**
     * Host keys already shown since this event last fired.
     */
    public final HashSet<String> shownPlaces = new HashSet<String>();
}
