/*
 * Runnable that scrolls the given ScrollView to its bottom with FOCUS_DOWN; ScrollContentListener
 * posts it after its layout's own placement is shown.
 */
package net.norvetro.views;

import android.view.View;
import android.widget.ScrollView;

final class FullScrollRunnable implements Runnable {
	private ScrollView scrollView;

	FullScrollRunnable(ScrollContentListener scrollContentListener, ScrollView scrollView) {
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		this.scrollView.fullScroll(View.FOCUS_DOWN);
	}
}
