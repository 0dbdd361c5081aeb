/*
 * Makes this container the one placement: it wraps itself in a BannerAnimatedView under the given
 * name and serves it through a ViewBannerProvider. Unlike the sticky hosts, it sets no filter and
 * no pending flag. Showing is left to a BannerContainerShowRunnable posted to the view's queue. It
 * is in the shared PersistentStore registry only while attached.
 */
package net.norvetro.views;

import android.content.Context;

import java.util.List;

import net.norvetro.BannerProvider;
import net.norvetro.PersistentStore;
import net.norvetro.ProviderListener;
import net.norvetro.placements.BannerAnimatedView;

/**
 * Static place for the banners that name its container.
 */
public final class ApricotStaticBannerContainer extends BannerContainer implements BannerProvider {
	private final ViewBannerProvider provider;

	public ApricotStaticBannerContainer(Context context, String containerName) {
		super(context);
		provider = new ViewBannerProvider(new BannerAnimatedView(containerName, this));
		// Posted, not run, so the runnable executes from the view's message queue after
		// construction has finished.
		post(new BannerContainerShowRunnable(this));
	}

	@Override
	protected final void onAttachedToWindow() {
		super.onAttachedToWindow();
		PersistentStore.getSharedRegistry().register(this);
	}

	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		PersistentStore.getSharedRegistry().unregister(this);
	}

	@Override
	public final List getBanners() {
		return provider.getBanners();
	}

	@Override
	public final void addListener(ProviderListener listener) {
		provider.setListener(listener);
	}

	@Override
	public final void setEnabled(boolean enabled) {
		provider.setEnabled(enabled);
	}
}
