/*
 * Placement listener that keeps the layout's bannerShown flag in step with show and hide events.
 * When the shown placement is the layout's own and the layout sits directly in a ScrollView, it
 * also posts a scroll to the bottom.
 */
package net.norvetro.views;

import android.widget.ScrollView;

import net.norvetro.BannerPlacement;
import net.norvetro.PlacementListener;

final class ScrollContentListener implements PlacementListener {
	private ApricotScrollContentLayout layout;

	ScrollContentListener(ApricotScrollContentLayout apricotScrollContentLayout) {
		this.layout = apricotScrollContentLayout;
	}

	@Override
	public final void onHide() {
		this.layout.bannerShown = false;
	}

	@Override
	public final void onShow(BannerPlacement bannerPlacement) {
		// The flag is set for any shown placement, before the placement check below.
		this.layout.bannerShown = true;
		if ((this.layout.getParent() instanceof ScrollView) && bannerPlacement == this.layout.getPlacement()) {
			ScrollView scrollView = (ScrollView) this.layout.getParent();
			scrollView.post(new FullScrollRunnable(this, scrollView));
		}
	}
}
