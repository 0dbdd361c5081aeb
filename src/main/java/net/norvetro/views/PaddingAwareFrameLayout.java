/*
 * FrameLayout that measures its children itself so a child with AspectLayoutParams can be sized
 * exactly to a ratio, and so the layout can hold its own size to aspectRatio. Each onMeasure pass
 * first reads the framework's private padding, foreground padding and measure-all flag through
 * Field handles that cacheFields looks up once at construction. It then measures the children
 * against the parent's specs and sizes itself the way FrameLayout does. When a ratio is set and a
 * side is not fixed, it adjusts that size and measures the children again against the new bounds.
 */
package net.norvetro.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

public class PaddingAwareFrameLayout extends FrameLayout {
	/**
	 * Reflection handles used in onMeasure; they are set through setAccessible because the
	 * framework fields are not public.
	 */
	private Field paddingLeftField;
	private Field paddingRightField;
	private Field paddingTopField;
	private Field paddingBottomField;

	private Field foregroundPaddingLeftField;
	private Field foregroundPaddingRightField;
	private Field foregroundPaddingTopField;
	private Field foregroundPaddingBottomField;

	private Field measureAllChildrenField;

	/**
	 * Values refreshed at the start of each onMeasure; measureChildWithAspect subtracts these
	 * paddings to find the space a ratio-fitted child may use.
	 */
	private int paddingLeft;
	private int paddingRight;
	private int paddingTop;
	private int paddingBottom;

	/**
	 * Added to this layout's own size only; they are not subtracted from a ratio-fitted child's
	 * space.
	 */
	private int foregroundPaddingLeft;
	private int foregroundPaddingRight;
	private int foregroundPaddingTop;
	private int foregroundPaddingBottom;

	private boolean measureAllChildren;

	/**
	 * Width divided by height for this layout itself; 0 means no ratio, and only setAspectRatio
	 * changes it, rejecting negative values.
	 */
	private float aspectRatio = 0.0f;
	@SuppressWarnings("unused")
	private int sizingMode = 0;

	public PaddingAwareFrameLayout(final Context context) {
		super(context);
		this.cacheFields();
	}

	public PaddingAwareFrameLayout(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PaddingAwareFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.cacheFields();
	}

	// Looks up the framework's padding and measuring fields by reflection.
	private void cacheFields() {
		try {
			this.paddingLeftField = View.class.getDeclaredField("mPaddingLeft");
			this.paddingLeftField.setAccessible(true);
			this.paddingRightField = View.class.getDeclaredField("mPaddingRight");
			this.paddingRightField.setAccessible(true);
			this.paddingTopField = View.class.getDeclaredField("mPaddingTop");
			this.paddingTopField.setAccessible(true);
			this.paddingBottomField = View.class.getDeclaredField("mPaddingBottom");
			this.paddingBottomField.setAccessible(true);

			this.foregroundPaddingLeftField = FrameLayout.class.getDeclaredField("mForegroundPaddingLeft");
			this.foregroundPaddingLeftField.setAccessible(true);
			this.foregroundPaddingRightField = FrameLayout.class.getDeclaredField("mForegroundPaddingRight");
			this.foregroundPaddingRightField.setAccessible(true);
			this.foregroundPaddingTopField = FrameLayout.class.getDeclaredField("mForegroundPaddingTop");
			this.foregroundPaddingTopField.setAccessible(true);
			this.foregroundPaddingBottomField = FrameLayout.class.getDeclaredField("mForegroundPaddingBottom");
			this.foregroundPaddingBottomField.setAccessible(true);

			this.measureAllChildrenField = FrameLayout.class.getDeclaredField("mMeasureAllChildren");
			this.measureAllChildrenField.setAccessible(true);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e2) {
			e2.printStackTrace();
		} catch (IllegalArgumentException e3) {
			e3.printStackTrace();
		}
	}

	/**
	 * Sizes one child. With nonzero weight and a nonzero fitMode under bounded specs, the child
	 * gets an exact size that fits the padded space, minus its margins. Every other child goes
	 * through measureChildWithMargins.
	 */
	private void measureChildWithAspect(View view, int widthMeasureSpec, int heightMeasureSpec) {
		AspectLayoutParams layoutParams;
		ViewGroup.LayoutParams layoutParameters = view.getLayoutParams();
		if (layoutParameters instanceof AspectLayoutParams) {
			layoutParams = (AspectLayoutParams) layoutParameters;
		} else {
			layoutParams = null;
		}
		int fitMode = (layoutParams == null) ? 0 : layoutParams.fitMode;
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// Under MeasureSpec.UNSPECIFIED no size exists to fit a ratio into.
		if (layoutParams != null && layoutParams.weight != 0.0f && fitMode != 0
				&& widthMode != MeasureSpec.UNSPECIFIED && heightMode != MeasureSpec.UNSPECIFIED) {
			float ratio = layoutParams.weight;
			int availableWidth = ((MeasureSpec.getSize(widthMeasureSpec) - this.paddingLeft) - this.paddingRight);
			int availableHeight = ((MeasureSpec.getSize(heightMeasureSpec) - this.paddingTop) - this.paddingBottom);

			// Example: a 300x200 inner space with ratio 2.0 gives heightFromWidth 150. fitMode 2
			// accepts 150 <= 200 and measures 300x150. fitMode 1 rejects it, tries widthFromHeight
			// 400 >= 300, and measures 400x200.
			int heightFromWidth = Math.round(((float) availableWidth) / ratio);
			if ((heightFromWidth <= availableHeight && fitMode == 2)
					|| (heightFromWidth >= availableHeight && fitMode == 1)) {
				// Margins are taken out of the fitted box, so the child plus its margins matches
				// the computed size.
				view.measure(
						MeasureSpec.makeMeasureSpec((availableWidth - layoutParams.leftMargin) - layoutParams.rightMargin,
								MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(
								(heightFromWidth - layoutParams.topMargin) - layoutParams.bottomMargin,
								MeasureSpec.EXACTLY));
				return;
			}

			int widthFromHeight = Math.round(((float) availableHeight) * ratio);
			if ((widthFromHeight <= availableWidth && fitMode == 2)
					|| (widthFromHeight >= availableWidth && fitMode == 1)) {
				view.measure(
						MeasureSpec.makeMeasureSpec((widthFromHeight - layoutParams.leftMargin) - layoutParams.rightMargin,
								MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(
								(availableHeight - layoutParams.topMargin) - layoutParams.bottomMargin, MeasureSpec.EXACTLY));
				return;
			}

			// A fitMode other than 1 or 2 ends here, and the child fills the whole inner space
			// exactly.
			view.measure(
					MeasureSpec.makeMeasureSpec((availableWidth - layoutParams.leftMargin) - layoutParams.rightMargin,
							MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((availableHeight - layoutParams.topMargin) - layoutParams.bottomMargin,
							MeasureSpec.EXACTLY));
			return;
		}
		measureChildWithMargins(view, widthMeasureSpec, 0, heightMeasureSpec, 0);
	}

	public final void setAspectRatio(float aspectRatio) {
		if (aspectRatio < 0.0f) {
			throw new IllegalArgumentException("Argument 'aspectRatio' must be greater or equal to zero");
		}
		this.aspectRatio = aspectRatio;
		// A new layout pass is needed because the ratio is only applied during onMeasure.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			// Read on every pass so that padding or foreground changes made since the last pass
			// are reflected.
			this.paddingLeft = (Integer) this.paddingLeftField.get(this);
			this.paddingRight = (Integer) this.paddingRightField.get(this);
			this.paddingTop = (Integer) this.paddingTopField.get(this);
			this.paddingBottom = (Integer) this.paddingBottomField.get(this);
			this.foregroundPaddingLeft = (Integer) this.foregroundPaddingLeftField.get(this);
			this.foregroundPaddingRight = (Integer) this.foregroundPaddingRightField.get(this);
			this.foregroundPaddingTop = (Integer) this.foregroundPaddingTopField.get(this);
			this.foregroundPaddingBottom = (Integer) this.foregroundPaddingBottomField.get(this);
			this.measureAllChildren = (Boolean) this.measureAllChildrenField.get(this);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NullPointerException e2) {
			// A field cacheFields couldn't find stays null, as do those looked up after it; their
			// values keep 0 and false, and measuring goes on.
		}
		int maxWidth = 0;
		int maxHeight = 0;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			// Gone children count only when measureAllChildren is set.
			if (this.measureAllChildren || child.getVisibility() != GONE) {
				measureChildWithAspect(child, widthMeasureSpec, heightMeasureSpec);
				maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
				maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
			}
		}
		// The layout's own size is the largest child plus both kinds of padding. It is then raised
		// to the suggested minimums and to the foreground drawable's minimum size.
		maxWidth += (((this.paddingLeft + this.paddingRight) + this.foregroundPaddingLeft)
				+ this.foregroundPaddingRight);
		maxHeight = Math.max(
				maxHeight + ((this.paddingTop + this.paddingBottom) + this.foregroundPaddingTop)
						+ this.foregroundPaddingBottom,
				getSuggestedMinimumHeight());
		maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
		Drawable drawable = getForeground();
		if (drawable != null) {
			maxHeight = Math.max(maxHeight, drawable.getMinimumHeight());
			maxWidth = Math.max(maxWidth, drawable.getMinimumWidth());
		}
		// resolveSize returns the spec size under EXACTLY, caps the wanted size under AT_MOST, and
		// keeps it under UNSPECIFIED.
		int width = resolveSize(maxWidth, widthMeasureSpec);
		int height = resolveSize(maxHeight, heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// With no ratio, or with both sides fixed by the parent, this FrameLayout-style size
		// stands, and the children keep their first measurement.
		if (this.aspectRatio == 0.0f
				|| (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY)) {
			setMeasuredDimension(width, height);
			return;
		}
		int specWidth;
		int specHeight;
		if (widthMode == MeasureSpec.EXACTLY) {
			// resolveSize may cap the derived height, in which case the exact width is kept and
			// the ratio is not.
			height = resolveSize(Math.round(((float) width) / this.aspectRatio), heightMeasureSpec);
		} else if (heightMode == MeasureSpec.EXACTLY) {
			width = resolveSize(Math.round(((float) height) * this.aspectRatio), widthMeasureSpec);
		} else if (((float) width) < this.aspectRatio * ((float) height)) {
			width = resolveSize(Math.round(((float) height) * this.aspectRatio), widthMeasureSpec);
			height = Math.round(((float) width) / this.aspectRatio);
		} else if (((float) width) > this.aspectRatio * ((float) height)) {
			// Example: ratio 1.5 with a wanted size of 300x100 and a height cap of 180 gives
			// height 180, then width round(180 * 1.5) = 270.
			height = resolveSize(Math.round(((float) width) / this.aspectRatio), heightMeasureSpec);
			width = Math.round(((float) height) * this.aspectRatio);
		}
		if (widthMode == MeasureSpec.EXACTLY) {
			specWidth = MeasureSpec.EXACTLY;
		} else {
			// A side not fixed by the parent stays an upper bound.
			specWidth = MeasureSpec.AT_MOST;
		}
		specWidth = MeasureSpec.makeMeasureSpec(width, specWidth);
		if (heightMode == MeasureSpec.EXACTLY) {
			specHeight = MeasureSpec.EXACTLY;
		} else {
			specHeight = MeasureSpec.AT_MOST;
		}
		specHeight = MeasureSpec.makeMeasureSpec(height, specHeight);
		// Children are measured again against the adjusted bounds so that ratio-fitted children
		// match the final size of this layout.
		for (int i = 0; i < childCount; i++) {
			View child2 = getChildAt(i);
			if (this.measureAllChildren || child2.getVisibility() != GONE) {
				measureChildWithAspect(child2, specWidth, specHeight);
			}
		}
		setMeasuredDimension(width, height);
	}
}
