package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.EventListener;

/**
 * Handles a PauseEvent by telling the owner to drop all of its tracked places.
 */
final class DeactivateListener extends EventListener {

	private PlaceTracker mOwner;

	DeactivateListener(PlaceTracker owner) {
		mOwner = owner;
	}

	/**
	 * Handles the PauseEvent.
	 * Detaches managed modules and forgets all collected places.
	 * Publish PlacesRemovedEvent.
	 *
	 * @param event pause section event
	 */
	@Override
	public final void onEvent(Event event) {
		mOwner.deactivate();
	}
}
