/*
 * Visibility checker with two zero-size policies that, while the layout's bannerShown flag is set,
 * judges the whole ApricotScrollContentLayout instead of the given view. ScrollContentListener
 * sets and clears that flag.
 */
package net.norvetro.views;

import android.view.View;

import net.norvetro.util.VisibilityChecker;
import net.norvetro.util.ZeroSizePolicy;

final class ScrollContentFocusFilter extends VisibilityChecker {
	private ApricotScrollContentLayout layout;

	public ScrollContentFocusFilter(ApricotScrollContentLayout apricotScrollContentLayout, ZeroSizePolicy firstPolicy, ZeroSizePolicy secondPolicy) {
		super(firstPolicy, secondPolicy);
		this.layout = apricotScrollContentLayout;
	}

	@Override
	public final boolean isViewVisible(View view) {
		return this.layout.bannerShown ? super.isViewVisible(this.layout) : super.isViewVisible(view);
	}
}
