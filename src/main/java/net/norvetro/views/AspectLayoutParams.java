/*
 * Frame-layout parameters that add a width-to-height ratio (weight), a fit mode and an
 * orientation, all zero by default; PaddingAwareFrameLayout reads weight and fitMode when it
 * measures a child.
 */
package net.norvetro.views;

import android.widget.FrameLayout;

public final class AspectLayoutParams extends FrameLayout.LayoutParams {
	/**
	 * Width divided by height for the child; 0 turns ratio fitting off.
	 */
	public float weight;
	public int   fitMode;
	public int   orientation;

	public AspectLayoutParams() {
		super(WRAP_CONTENT, WRAP_CONTENT);
		this.weight     = 0.0f;
		this.fitMode    = 0;
		this.orientation= 0;
	}

	public AspectLayoutParams(final int width, final int height) {
		super(width, height);
		this.weight      = 0.0f;
		this.fitMode     = 0;
		this.orientation= 0;
	}
}
