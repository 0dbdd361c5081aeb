package net.norvetro.views;

import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * Docks a child to one side of an ApricotLayout (left 0, top 1, right 2, bottom 3), over the
 * content or beside it.
 */
public final class SideLayoutParams extends FrameLayout.LayoutParams {
	private static final int[] GRAVITIES = {Gravity.LEFT, Gravity.TOP, Gravity.RIGHT, Gravity.BOTTOM};

	final int side;
	final boolean overlay;

	public SideLayoutParams(int side, boolean overlay) {
		// Even sides (left, right) wrap the width and fill the height; odd sides (top, bottom) do
		// the reverse. A side outside 0..3 makes GRAVITIES throw ArrayIndexOutOfBoundsException.
		super(side % 2 == 0 ? WRAP_CONTENT : MATCH_PARENT, side % 2 == 0 ? MATCH_PARENT : WRAP_CONTENT,
				GRAVITIES[side]);
		this.side = side;
		this.overlay = overlay;
	}
}
