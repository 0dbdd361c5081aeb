package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.EventListener;
import net.norvetro.ProviderRemovedEvent;

/**
 * Detaches providers reported by a ProviderRemovedEvent that belong to the active section's context.
 */
final class PlaceRemovedListener extends EventListener {

	private PlaceTracker mOwner;

	PlaceRemovedListener(PlaceTracker owner) {
		mOwner = owner;
	}

	/**
	 * Handles the ProviderRemovedEvent.
	 * Detaches removed modules and collects places in these modules.
	 * Publish PlacesRemovedEvent.
	 *
	 * @param event module removed event
	 */
	@Override
	public final void onEvent(Event event) {
		ProviderRemovedEvent actual = (ProviderRemovedEvent) event;
		mOwner.providerRemoved(actual.provider);
	}

	/**
	 * Checks if event matches the current section.
	 *
	 * @param event module removed event
	 * @return true if module event matches current section
	 */
	@Override
	public final boolean accepts(Event event) {
		ProviderRemovedEvent actual = (ProviderRemovedEvent) event;
		// Compares by reference, the same way PlaceAddedListener does, so only providers from the
		// current context are detached.
		return actual.provider.getContext() == mOwner.context;
	}
}
