package net.norvetro.views;

/**
 * Restores the attached flag after a temporary detach and recomputes.
 */
final class ReattachRunnable implements Runnable {
	private BannerContainer banner;

	ReattachRunnable(BannerContainer bannerContainer) {
		this.banner = bannerContainer;
	}

	@Override
	public final void run() {
		this.banner.attached = true;
		this.banner.updateAvailability();
	}
}
