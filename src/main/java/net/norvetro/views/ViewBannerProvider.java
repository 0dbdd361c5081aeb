package net.norvetro.views;

import java.util.ArrayList;
import java.util.List;

import net.norvetro.ProviderListener;
import net.norvetro.placements.AnimatedView;

/**
 * The provider side of a placement view: offers each placement while its container is available.
 */
final class ViewBannerProvider implements AvailabilityListener {
	private final AnimatedView[] placements;
	private ProviderListener listener;

	ViewBannerProvider(AnimatedView... placements) {
		this.placements = placements;
		for (AnimatedView placement : placements) {
			// From here on, every placement's view reports its availability changes to this
			// provider.
			placement.getView().setListener(this);
		}
	}

	/**
	 * Builds a new list on each call with only the placements available at that moment. The list
	 * is empty when none is available.
	 */
	final List getBanners() {
		List banners = new ArrayList();
		for (AnimatedView placement : placements) {
			if (placement.getView().isAvailable()) {
				banners.add(placement);
			}
		}
		return banners;
	}

	final void setListener(ProviderListener listener) {
		// There is one listener at a time, so a second addListener on a container replaces the
		// first.
		this.listener = listener;
	}

	/**
	 * A provider is disabled while the tracker holds it, so its containers are paused otherwise.
	 */
	final void setEnabled(boolean enabled) {
		for (AnimatedView placement : placements) {
			placement.getView().setPaused(enabled);
		}
	}

	@Override
	public final void onAvailabilityChanged(BannerContainer container, boolean availability) {
		for (AnimatedView placement : placements) {
			// Changes are dropped while no listener is set. Only the placement whose view is the
			// container that changed gets reported.
			if (listener != null && placement.getView() == container) {
				if (availability) {
					listener.onBannersAdded(placement);
				} else {
					listener.onBannersRemoved(placement);
				}
			}
		}
	}
}
