/*
 * Posted by BannerContainer to rerun its availability check; each run may queue itself again 100
 * ms later.
 */
package net.norvetro.views;

final class AvailabilityCheckRunnable implements Runnable {
	private BannerContainer container;

	AvailabilityCheckRunnable(BannerContainer bannerContainer) {
		this.container = bannerContainer;
	}

	@Override
	public final void run() {
		this.container.updateAvailability();
	}
}
