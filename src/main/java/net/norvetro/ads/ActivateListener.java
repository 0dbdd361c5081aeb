package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.EventListener;

/**
 * Passes each ResumeEvent's section and context on to the owner's activate().
 */
final class ActivateListener extends EventListener {

	private PlaceTracker mOwner;

	ActivateListener(PlaceTracker owner) {
		mOwner = owner;
	}

	/**
	 * Handles the ResumeEvent.
	 * Attaches managed modules and collects places in managed modules.
	 * Publish PlacesAddedEvent.
	 *
	 * @param event resume section event
	 */
	@Override
	public final void onEvent(Event event) {
		ResumeEvent actual = (ResumeEvent) event;
		// The event's source field holds the section being resumed.
		mOwner.activate(actual.source, actual.context);
	}
}
