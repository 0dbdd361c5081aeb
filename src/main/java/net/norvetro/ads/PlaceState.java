package net.norvetro.ads;

import java.util.HashSet;

import net.norvetro.LogicalPlace;

final class PlaceState {
    /**
     * Counts how often the event has fired since a triggered show last reset it.
     */
    public int shownCount = 0;
    public long lastShownTime;
    /**
     * Logical places of the hosts already shown since this event last fired.
     */
    public final HashSet<LogicalPlace> shownPlaces = new HashSet<LogicalPlace>();
}
