package net.norvetro.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.norvetro.BannerPlacement;
import net.norvetro.BannerProvider;
import net.norvetro.EventListener;
import net.norvetro.Module;
import net.norvetro.PersistentStore;
import net.norvetro.ProviderAddedEvent;
import net.norvetro.ProviderRemovedEvent;
import net.norvetro.ProviderListener;
import net.norvetro.SectionContext;
import net.norvetro.banner.Section;
import net.norvetro.placements.DialogView;

/**
 * Wraps every placement of the attached providers, plus one dialog placement, in a SectionContext
 * for the active section. It posts the add and remove events for these wrappers.
 */
public class PlaceTracker extends Module implements ProviderListener {

	/**
	 * Invariant: the modules attached while a section is active. They are disabled and have this
	 * tracker as their listener.
	 */
	final Set attachedModules = new HashSet();
	final Set trackedPlaces = new HashSet();
	/**
	 * Maps each raw placement to its wrapper so that a removal can find the same SectionContext
	 * instance again.
	 */
	final Map wrappersByPlace = new HashMap();

	Section section;
	Context context;

	private final EventListener activateListener = new ActivateListener(this);
	private final EventListener deactivateListener = new DeactivateListener(this);
	final EventListener placeAddedListener = new PlaceAddedListener(this);
	final EventListener placeRemovedListener = new PlaceRemovedListener(this);

	/**
	 * Each call creates new SectionContext objects. A placement that is added twice gets its map
	 * entry replaced with the newer wrapper.
	 */
	private Set wrapPlaces(Collection bannerPlaces) {
		Set places = new HashSet();
		Iterator it = bannerPlaces.iterator();
		while (it.hasNext()) {
			BannerPlacement bannerPlace = (BannerPlacement) it.next();
			SectionContext place = new SectionContext(bannerPlace, section);
			trackedPlaces.add(place);
			places.add(place);
			wrappersByPlace.put(bannerPlace, place);
		}
		return places;
	}

	/**
	 * The module is disabled while it is attached, and detachModule enables it again.
	 */
	private Set attachModule(BannerProvider module) {
		module.setEnabled(false);
		attachedModules.add(module);
		module.addListener(this);
		return wrapPlaces(module.getBanners());
	}

	/**
	 * Stops tracking places of the paused section, detaches managed modules
	 * and publishes PlacesRemovedEvent.
	 */
	void deactivate() {
		getEngine().removeListener(placeAddedListener);
		getEngine().removeListener(placeRemovedListener);

		// The set is copied before the modules are detached, because detaching removes places from
		// trackedPlaces.
		Set removed = new HashSet(trackedPlaces);

		// Iterates over a copy because detachModule removes entries from attachedModules.
		Iterator it = new ArrayList(attachedModules).iterator();
		while (it.hasNext()) {
			// The sets that detachModule returns are dropped here, so a single PlacesRemovedEvent
			// covers everything.
			detachModule((BannerProvider) it.next());
		}

		// This also removes the dialog wrapper, which no module owns, and every wrapper's entry in
		// wrappersByPlace.
		trackedPlaces.clear();
		wrappersByPlace.clear();
		if (removed.size() > 0) {
			getEngine().postEvent(new PlacesRemovedEvent(removed));
		}

		// context is cleared last. The provider listeners compare against it, and they have
		// already been removed at this point.
		context = null;
		section = null;
	}

	/**
	 * Starts tracking places of the resumed section: the section dialog and the places
	 * of all registered modules. Publishes PlacesAddedEvent.
	 */
	void activate(Section section, Context context) {
		// context has to be set before the listeners are added, because their accepts() compares
		// each provider's context with it.
		this.context = context;
		this.section = section;

		// hack: add dialog as a special case
		DialogView dialog = new DialogView(context);
		SectionContext place = new SectionContext(dialog, this.section);
		trackedPlaces.add(place);
		wrappersByPlace.put(dialog, place);

		Collection modules = PersistentStore.getSharedRegistry().getProviders(context);
		Iterator it = modules.iterator();
		while (it.hasNext()) {
			attachModule((BannerProvider) it.next());
		}
		// The listeners are registered after the existing modules are attached, so modules that
		// are already registered are not attached a second time through events.
		getEngine().addListener(ProviderAddedEvent.class, placeAddedListener);
		getEngine().addListener(ProviderRemovedEvent.class, placeRemovedListener);

		Set added = new HashSet(trackedPlaces);
		if (added.size() > 0) {
			getEngine().postEvent(new PlacesAddedEvent(added));
		}
	}

	/**
	 * Attaches an added module and publishes PlacesAddedEvent for its places.
	 */
	void providerAdded(BannerProvider module) {
		Set added = attachModule(module);
		if (added.size() > 0) {
			getEngine().postEvent(new PlacesAddedEvent(added));
		}
	}

	/**
	 * A placement without a wrapper yields null, and that null is added to the returned set.
	 * Callers then see a non-empty set and post an event.
	 */
	private Set unwrapPlaces(Collection bannerPlaces) {
		Set removed = new HashSet();
		Iterator it = bannerPlaces.iterator();
		while (it.hasNext()) {
			BannerPlacement place = (BannerPlacement) it.next();
			SectionContext virtualPlace = (SectionContext) wrappersByPlace.get(place);
			trackedPlaces.remove(virtualPlace);
			removed.add(virtualPlace);
		}
		return removed;
	}

	private Set detachModule(BannerProvider module) {
		attachedModules.remove(module);
		// Passing null here replaces this tracker as the module's listener.
		module.addListener(null);
		Collection givenPlaces = module.getBanners();
		Set removed = unwrapPlaces(givenPlaces);
		// The module is enabled again only after its places have been unwrapped.
		module.setEnabled(true);
		return removed;
	}

	/**
	 * Detaches a removed module and publishes PlacesRemovedEvent for its places.
	 */
	void providerRemoved(BannerProvider module) {
		Set removed = detachModule(module);
		if (removed.size() > 0) {
			getEngine().postEvent(new PlacesRemovedEvent(removed));
		}
	}

	/**
	 * Called when banner placements are added by managed modules.
	 * Adds places in tracked set and generates PlacesAddedEvent.
	 */
	@Override
	public final void onBannersAdded(BannerPlacement... places) {
		Set added = wrapPlaces(Arrays.asList(places));
		if (added.size() > 0) {
			getEngine().postEvent(new PlacesAddedEvent(added));
		}
	}

	/**
	 * Called when banner placements are removed by managed modules.
	 * Removes places from tracked set and generates PlacesRemovedEvent.
	 */
	@Override
	public final void onBannersRemoved(BannerPlacement... places) {
		Set removed = unwrapPlaces(Arrays.asList(places));
		if (removed.size() > 0) {
			getEngine().postEvent(new PlacesRemovedEvent(removed));
		}
	}

	@Override
	protected final void onRegister() {
		getEngine().addListener(ResumeEvent.class, activateListener);
		getEngine().addListener(PauseEvent.class, deactivateListener);
	}

	@Override
	protected final void onDestroy() {
		getEngine().removeListener(activateListener);
		getEngine().removeListener(deactivateListener);
	}

	/**
	 * Returns tracked places.
	 */
	public final Set getPlaces() {
		// Returns a copy, so callers cannot change the tracked set.
		return new HashSet(trackedPlaces);
	}
}
