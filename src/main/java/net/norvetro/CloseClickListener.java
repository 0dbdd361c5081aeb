/*
 * Click handler for a placement's close button; each click is forwarded to the given
 * CloseListener.
 */
package net.norvetro;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
	
	private BannerPlacement placement;
	private CloseListener callback;

	CloseClickListener(BannerPlacement placement, CloseListener callback) {
		this.placement = placement;
		this.callback = callback;
	}
	
	@Override
	public final void onClick(View closeButton) {
		this.callback.onClose();
	}
}
