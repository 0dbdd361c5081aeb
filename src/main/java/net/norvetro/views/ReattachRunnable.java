/*
 * Posted by BannerContainer when a temporary detach ends. It marks the container attached again
 * and recomputes availability, which may restart the periodic check.
 */
package net.norvetro.views;

final class ReattachRunnable implements Runnable {
	private BannerContainer container;

	ReattachRunnable(BannerContainer bannerContainer) {
		this.container = bannerContainer;
	}

	@Override
	public final void run() {
		this.container.attached = true;
		this.container.updateAvailability();
	}
}
