/*
 * Carries the set of places that stopped being tracked, timestamped with the current time by the
 * public constructor.
 */
package net.norvetro.ads;

import java.util.Set;

import net.norvetro.Event;

/**
 * PlacesRemovedEvent is dispatched when places stop being tracked.
 */
public class PlacesRemovedEvent extends Event {

	public final Set places;

	private PlacesRemovedEvent(long timestamp, Set places) {
		super(timestamp);
		// A null set is rejected, so listeners can read places without a null check.
		if (places == null) {
			throw new IllegalArgumentException("Argument 'places' must not be null");
		}
		this.places = places;
	}

	public PlacesRemovedEvent(Set places) {
		this(System.currentTimeMillis(), places);
	}
}
