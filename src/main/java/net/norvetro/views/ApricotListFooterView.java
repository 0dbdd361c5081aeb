package net.norvetro.views;

import android.content.Context;

/**
 * List footer with a sticky placement at the end of the list.
 */
public final class ApricotListFooterView extends BannerHost {

	public ApricotListFooterView(Context context) {
		// Only the scroll position differs from the header view.
		super(context, ScrollPosition.END);
	}
}
