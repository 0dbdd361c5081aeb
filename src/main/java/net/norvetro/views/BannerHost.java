/*
 * Hosts a sticky placement at one end of the parent, with the end chosen by the ScrollPosition.
 * The placement uses this view as both its container and its layout argument. A ViewBannerProvider
 * exposes the placement. The ContainerViewFilter applies IF_ZERO_SIZE to the first policy and
 * NEVER to the second, and the pending flag is set until the container is shown. Registration in
 * the shared registry lasts only from attach to detach.
 */
package net.norvetro.views;

import android.content.Context;
import android.view.View;

import java.util.List;

import net.norvetro.BannerPlacement;
import net.norvetro.BannerProvider;
import net.norvetro.PersistentStore;
import net.norvetro.ProviderListener;
import net.norvetro.placements.PositionedAnimatedView;
import net.norvetro.util.ZeroSizePolicy;

/**
 * Container of a sticky placement at one end of its parent; it counts as visible while its parent
 * (or, when taken off it, the last parent) is.
 */
public class BannerHost extends BannerContainer implements BannerProvider {
	/**
	 * Set only on attach under a View parent and never cleared in this class, so after removal it
	 * still refers to the last such parent.
	 */
	View fallbackView;
	private final PositionedAnimatedView placement;
	private final ViewBannerProvider provider;

	public BannerHost(Context context, ScrollPosition position) {
		super(context);
		placement = new PositionedAnimatedView(position.toLibraryPosition(), this, this);
		provider = new ViewBannerProvider(placement);
		setFilter(new ContainerViewFilter(this, ZeroSizePolicy.IF_ZERO_SIZE, ZeroSizePolicy.NEVER));
		setPending(true);
	}

	public final BannerPlacement getPlacement() {
		return placement;
	}

	@Override
	protected void onAttachedToWindow() {
		// The parent is taken before super.onAttachedToWindow runs, so fallbackView is already set
		// while the superclass handles the attach.
		if (getParent() instanceof View) {
			fallbackView = (View) getParent();
		}
		super.onAttachedToWindow();
		PersistentStore.getSharedRegistry().register(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		PersistentStore.getSharedRegistry().unregister(this);
	}

	@Override
	public final List getBanners() {
		return provider.getBanners();
	}

	@Override
	public final void addListener(ProviderListener listener) {
		// The listener is stored as the provider's single listener; a later call replaces it.
		provider.setListener(listener);
	}

	@Override
	public final void setEnabled(boolean enabled) {
		provider.setEnabled(enabled);
	}
}
