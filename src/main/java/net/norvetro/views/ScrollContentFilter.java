/*
 * Visibility checker that passes each query to one of two checkers held by an
 * ApricotScrollContentLayout. It reads the layout's mode on every call, so a mode change applies
 * from the next check.
 */
package net.norvetro.views;

import android.view.View;
import android.widget.LinearLayout;

import net.norvetro.util.VisibilityChecker;

final class ScrollContentFilter extends VisibilityChecker {
	private ApricotScrollContentLayout layout;

	ScrollContentFilter(ApricotScrollContentLayout apricotScrollContentLayout) {
		this.layout = apricotScrollContentLayout;
	}

	@Override
	public final boolean isViewVisible(View view) {
		// A vertical layout uses the primary checker; any other uses the secondary.
		if (this.layout.getMode() == LinearLayout.VERTICAL) {
			return this.layout.primaryChecker.isViewVisible(view);
		}
		return this.layout.secondaryChecker.isViewVisible(view);
	}
}
