package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.EventListener;
import net.norvetro.ProviderAddedEvent;

/**
 * Attaches providers that are added while a section is active. accepts() filters out providers
 * from any other context.
 */
final class PlaceAddedListener extends EventListener {

	private PlaceTracker mOwner;

	PlaceAddedListener(PlaceTracker owner) {
		mOwner = owner;
	}

	/**
	 * Handles the ProviderAddedEvent.
	 * Attaches added managed modules and collects places in these modules.
	 * Publish PlacesAddedEvent.
	 *
	 * @param event module registered event
	 */
	@Override
	public final void onEvent(Event event) {
		ProviderAddedEvent actual = (ProviderAddedEvent) event;
		mOwner.providerAdded(actual.provider);
	}

	/**
	 * Checks if event matches the current section.
	 *
	 * @param event registered event
	 * @return true if module registered event matches current section
	 */
	@Override
	public final boolean accepts(Event event) {
		ProviderAddedEvent actual = (ProviderAddedEvent) event;
		// Compares by reference. A provider from a different Context instance, or any provider
		// once deactivate has set context to null, is ignored.
		return actual.provider.getContext() == mOwner.context;
	}
}
