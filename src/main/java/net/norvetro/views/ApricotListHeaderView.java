package net.norvetro.views;

import android.content.Context;

/**
 * List header with a sticky placement at the beginning of the list.
 */
public final class ApricotListHeaderView extends BannerHost {

	public ApricotListHeaderView(Context context) {
		// Identical to the footer view except for the BEGIN position.
		super(context, ScrollPosition.BEGIN);
	}
}
