package net.norvetro.views;

/**
 * Runs one availability recomputation; updateAvailability may queue it again.
 */
final class AvailabilityCheckRunnable implements Runnable {
	private BannerContainer banner;

	AvailabilityCheckRunnable(BannerContainer bannerContainer) {
		this.banner = bannerContainer;
	}

	@Override
	public final void run() {
		this.banner.updateAvailability();
	}
}
