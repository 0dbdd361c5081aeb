/*
 * Carries the set of places that started being tracked, timestamped with the current time by the
 * public constructor.
 */
package net.norvetro.ads;

import java.util.Set;

import net.norvetro.Event;

/**
 * PlacesAddedEvent is dispatched when places start being tracked.
 */
public class PlacesAddedEvent extends Event {

	public final Set places;

	private PlacesAddedEvent(long timestamp, Set places) {
		super(timestamp);
		// A null set is rejected, so listeners can read places without a null check.
		if (places == null) {
			throw new IllegalArgumentException("Argument 'places' must not be null");
		}
		this.places = places;
	}

	public PlacesAddedEvent(Set places) {
		this(System.currentTimeMillis(), places);
	}
}
