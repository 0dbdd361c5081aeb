/*
 * Runnable that calls setPending(true) on the given ApricotStaticBannerContainer, so that step can
 * be posted and run later.
 */
package net.norvetro.views;

final class BannerContainerShowRunnable implements Runnable {
	private ApricotStaticBannerContainer container;

	BannerContainerShowRunnable(ApricotStaticBannerContainer apricotStaticBannerContainer) {
		this.container = apricotStaticBannerContainer;
	}

	@Override
	public final void run() {
		this.container.setPending(true);
	}
}
