/*
 * A zoomable image view that displays an SVG map and draws two overlays on top of it. The selected
 * element is painted with a fill paint and a stroke paint, and a pin drawable is drawn at the
 * centre of the pinned element. Single taps hit-test every element in image coordinates; a tap on
 * nothing, on the background id or on the current selection clears it, and any other tap selects
 * the element that was hit. The listener hears only selection changes caused by taps. setSvgMap
 * resets both the selection and the pin, and while no map is set only null ids are accepted.
 */
package ru.jallarel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import com.larvalabs.svgandroid_fork.SVG;
import com.larvalabs.svgandroid_fork.SVGElement;

import net.norrorio.android.advancedimageview.ZoomingImageView;

public class MapView extends ZoomingImageView {
	public interface OnElementSelectionChangedListener {
		void onElementSelectionChanged(SVGElement selection);
	}

	public void setOnElementSelectionChangedListener(OnElementSelectionChangedListener onElementSelectionChangedListener) {
		mOnElementSelectionChangedListener = onElementSelectionChangedListener;
	}

	private OnElementSelectionChangedListener mOnElementSelectionChangedListener;
	
	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context) {
		super(context);
	}

	private final Paint mDefaultFillPaint = new Paint();
	{
		mDefaultFillPaint.setStyle(Paint.Style.FILL);
		mDefaultFillPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		mDefaultFillPaint.setARGB(200, 200, 200, 0);
	}

	private final Paint mDefaultStrokePaint = new Paint();
	{
		mDefaultStrokePaint.setStyle(Paint.Style.STROKE);
		mDefaultStrokePaint.setStrokeWidth(1.0f);
		mDefaultStrokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mDefaultStrokePaint.setARGB(200, 20, 20, 0);
	}

	/**
	 * These start as the defaults and can be replaced or set to null; onDraw skips the pass for a
	 * null paint.
	 */
	private Paint mFillPaint = mDefaultFillPaint;
	private Paint mStrokePaint = mDefaultStrokePaint;
	private String mBgId = null;
	private Drawable mPinDrawable = null;
	private SVG mSvg;
	private int mPinGravity = Gravity.CENTER;

	private SVGElement mSelectedElement;
	private String mSelectedElementId;
	
	private SVGElement mPinnedElement;
	private String mPinnedElementId;
	
	/**
	 * These buffers are reused by onDraw so that no objects are allocated on each frame.
	 */
	final float[] mDst = new float[2];
	final RectF mRect = new RectF();

	public void setSelectedElementFillPaint(Paint fillPaint) {
		mFillPaint = fillPaint;
        invalidate();
	}

    public void setSelectedElementFillPaintDefault() {
        mFillPaint = mDefaultFillPaint;
        invalidate();
    }

	public void setSelectedElementStrokePaint(Paint strokePaint) {
		mStrokePaint = strokePaint;
        invalidate();
	}

    public void setSelectedElementStrokePaintDefault() {
        mStrokePaint = mDefaultStrokePaint;
        invalidate();
    }

    public void setBackgroundElementId(String bgId) {
		mBgId = bgId;
		invalidate();
	}
	
	public void setPinDrawable(Drawable pinDrawable, int gravity) {
		mPinDrawable = pinDrawable;
		mPinGravity = gravity;
		invalidate();
	}
	
	public void setSvgMap(SVG svg) {
		mSvg = svg;
		// The selection is cleared with generateEvent set to false, so replacing the map does not
		// notify the listener.
		setImageDrawable(svg == null ? null : mSvg.createPictureDrawable());
		setSelectedElement(null, false);
		setPinnedElement(null);
	}
	
	public int getMapIntrinsicWidth() {
		Drawable d = getDrawable();
		return d == null ? 0 : d.getIntrinsicWidth();
	}
	
	public int getMapIntrinsicHeight() {
		Drawable d = getDrawable();
		return d == null ? 0 : d.getIntrinsicHeight();
	}
	
	/**
	 * While no map is set only clearing is done. The listener is called only when the id really
	 * changes and generateEvent is set, so setting the selection from code stays silent.
	 */
	private void setSelectedElement(String selectedElementId, boolean generateEvent) {
		if (mSvg == null && selectedElementId != null) {
			return;
		}
		
		// The selection counts as changed only when the id actually differs. For example, "a" to
		// "a" and null to null are not changes, while "a" to null and null to "a" are.
		boolean changed = (selectedElementId == null && mSelectedElementId != null) || (selectedElementId != null && !selectedElementId.equals(mSelectedElementId)); 
		mSelectedElementId = selectedElementId;
		// An id that is not in the element map leaves the element null while the id is kept, so
		// nothing is highlighted.
		mSelectedElement = selectedElementId == null ? null : mSvg.getElementMap().get(selectedElementId);
		invalidate();

		if (changed && generateEvent && mOnElementSelectionChangedListener != null) {
			mOnElementSelectionChangedListener.onElementSelectionChanged(mSelectedElement);
		}
	}
	
	/**
	 * The map scrolls so the pinned element's bounds centre comes into view; for example, bounds
	 * of 10..30 by 40..80 scroll to (20, 60). An unknown id gives no scroll and no pin.
	 */
	public void setPinnedElement(String pinnedElementId) {
		if (mSvg == null && pinnedElementId != null) {
			return;
		}
		mPinnedElementId = pinnedElementId;
		mPinnedElement = pinnedElementId == null ? null : mSvg.getElementMap().get(pinnedElementId);
		if (mPinnedElement != null) {
			RectF r = new RectF();
			mPinnedElement.getTransformedBounds(r);
			scrollToImagePoint((r.left + r.right) / 2f, (r.top + r.bottom) / 2f);
		}
		invalidate();
	}
	
	public void setSelectedElement(String selectedElementId) {
		setSelectedElement(selectedElementId, false);
	}
	
	public SVGElement getSelectedElement() {
		return mSelectedElement;
	}
	
	/**
	 * Returns how far the anchor sits from the pin's left edge: the full width for RIGHT, half for
	 * CENTER_HORIZONTAL and 0 otherwise. For example, a 24-pixel pin with centre gravity gives 12.
	 */
	private float getOffsetX(float w, int gravity) {
		float x = 0;
		if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
			x = w;
		} else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
			x = w / 2f;
		}
		return x;
	}

	/**
	 * This is the vertical counterpart. BOTTOM puts the pin's bottom edge on the element centre,
	 * and the default CENTER puts the pin's middle there.
	 */
	private float getOffsetY(float h, int gravity) {
		float y = 0;
		if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
			y = h;
		} else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
			y = h / 2f;
		}
		return y;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The base class draws the map first, so both overlays appear on top of it.
		super.onDraw(canvas);
		
		if (mSelectedElement != null) {
			canvas.save();
			// Drawing through the image matrix keeps the highlight aligned with the map as it
			// zooms and pans; the save/restore pair stops this from affecting the pin.
			canvas.concat(getImageMatrix());

			if (mFillPaint != null) {
			    // The fill is drawn before the stroke, so the outline stays visible on top.
			    mSelectedElement.draw(canvas, mFillPaint);
			}

			if (mStrokePaint != null) {
                mSelectedElement.draw(canvas, mStrokePaint);
            }

			canvas.restore();
		}

		if (mPinnedElement != null && mPinDrawable != null) {
			// The element centre is converted with imgToView into mDst. The pin is drawn without
			// the image matrix, so it keeps its intrinsic size at any zoom level.
			mPinnedElement.getTransformedBounds(mRect);
			imgToView(mDst, (mRect.left + mRect.right) / 2f, (mRect.top + mRect.bottom) / 2f);
			canvas.save();
			canvas.translate(
				mDst[0] - getOffsetX(mPinDrawable.getIntrinsicWidth(), mPinGravity),
				mDst[1] - getOffsetY(mPinDrawable.getIntrinsicHeight(), mPinGravity));
			// The bounds sit at the origin because the translate above already placed the anchor
			// on the element centre.
			mPinDrawable.setBounds(0, 0, mPinDrawable.getIntrinsicWidth(), mPinDrawable.getIntrinsicHeight());
			mPinDrawable.draw(canvas);
			canvas.restore();
		}
	}
	
	@Override
	protected boolean onSingleClick(float viewX, float viewY, float imgX, float imgY) {
		if (mSvg != null) {
			SVGElement selectedElement = null;
			// The loop does not stop at the first hit, so the last element in getElements order
			// that contains the point wins.
			for (SVGElement e : mSvg.getElements()) {
				if (e.hasPoint(imgX, imgY)) {
					selectedElement = e;
				}
			}
			// Tapping the background element, empty space or the current selection clears the
			// selection, so a second tap on an element toggles it off.
			if (selectedElement == null || selectedElement.getId().equals(mBgId) || selectedElement == mSelectedElement) {
				setSelectedElement(null, true);
			} else {
				setSelectedElement(selectedElement.getId(), true);
			}
		}

		// The superclass still handles every tap, whether or not a map is loaded.
		return super.onSingleClick(viewX, viewY, imgX, imgY);
	}
}
