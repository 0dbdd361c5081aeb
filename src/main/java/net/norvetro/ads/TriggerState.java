package net.norvetro.ads;

import java.util.HashSet;

import net.norvetro.LogicalPlace;

final class TriggerState {
    /**
     * Counts how often the event has fired since a triggered show last reset it.
     */
    public int firedCount = 0;
    /**
     * Stays 0 until first assigned, since no initializer sets it.
     */
    public long lastFiredTime;
    /**
     * Logical places of the hosts already shown since this event last fired.
     */
    public final HashSet<LogicalPlace> shownPlaces = new HashSet<LogicalPlace>();
}
