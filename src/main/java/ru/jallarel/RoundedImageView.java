/*
 * Draws the usual ImageView picture clipped to an oval that fits inside the padding. On the first
 * draw, or after a resize, the view renders into two offscreen bitmaps. The first holds the
 * picture exactly as ImageView would draw it. The second gets an opaque oval, and the picture is
 * then composited onto it with SRC_IN. onDraw then copies only that second bitmap to the screen.
 * Setting a new drawable, resource or URI recycles both bitmaps, so the next draw rebuilds them
 * from the new image.
 */
package ru.jallarel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImageView extends ImageView {

	private final Paint mMaskPaint = new Paint(); 
	/**
	 * Plain default paint used only to copy the composited bitmap onto the view's canvas.
	 */
	private final Paint mPaint;

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mMaskPaint.setAntiAlias(true);
		mMaskPaint.setColor(0xff000000);
		mMaskPaint.setAntiAlias(true);
		mPaint = new Paint(); 
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaskPaint.setAntiAlias(true);
		mMaskPaint.setColor(0xff000000);
		mMaskPaint.setAntiAlias(true);
		mPaint = new Paint(); 
	}

	public RoundedImageView(Context context) {
		super(context);
		mMaskPaint.setAntiAlias(true);
		mMaskPaint.setColor(0xff000000);
		mMaskPaint.setAntiAlias(true);
		mPaint = new Paint(); 
	}

	/**
	 * Unclipped render of the picture at the current view size; its dimensions also decide when a
	 * rebuild is due.
	 */
	private Bitmap mCacheBitmap;
	/**
	 * Oval-clipped result that onDraw actually shows.
	 */
	private Bitmap mRoundedBitmap;

	/**
	 * A rebuild is due when there is no cache or the view size changed, e.g. a 100x100 cache after
	 * the view grows to 120x100.
	 */
	private boolean needToReCreateBitmap() {
		return mCacheBitmap == null || 
			mCacheBitmap.getWidth() != getWidth() || 
			mCacheBitmap.getHeight() != getHeight();
	}

	/**
	 * Recycling frees the pixel memory at once. Nulling the fields makes needToReCreateBitmap
	 * report true on the next draw.
	 */
	private void clearCachedBitmaps() {
		if ( mCacheBitmap != null ) {
			mCacheBitmap.recycle();
			mCacheBitmap = null;
		}
		if ( mRoundedBitmap != null ) {
			mRoundedBitmap.recycle();
			mRoundedBitmap = null;
		}
	}
		
	@Override
	public void setImageDrawable(Drawable drawable) {
		// Clearing before the super call makes the next onDraw re-render with the new image
		// instead of showing the stale bitmap.
		clearCachedBitmaps();
		super.setImageDrawable(drawable);
	}

	@Override
	public void setImageResource(int resId) {
		clearCachedBitmaps();
		super.setImageResource(resId);
	}

	@Override
	public void setImageURI(Uri uri) {
		clearCachedBitmaps();
		super.setImageURI(uri);
	}

	private void reCreateBitmap() {
		Canvas canvas;

		clearCachedBitmaps();

		mCacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		mRoundedBitmap = Bitmap.createBitmap( getWidth(), getHeight(), Bitmap.Config.ARGB_8888 );

		canvas = new Canvas(mCacheBitmap);
		canvas.drawARGB( 0, 0, 0, 0 );
		// ImageView's own drawing, with its scale type and matrix, goes into the offscreen bitmap
		// rather than the screen.
		super.onDraw(canvas);

		canvas = new Canvas(mRoundedBitmap);
		Paint p = new Paint(); 
		p.setAntiAlias(true);
		canvas.drawARGB( 0, 0, 0, 0 );
		p.setColor(0xff000000);
		// The oval spans the content area. With a 100x100 view and padding 10 on every side, it is
		// the rect 10,10,90,90, a circle 80 pixels across.
		canvas.drawOval( new RectF( getPaddingLeft(), getPaddingTop(), getWidth()-getPaddingRight(), getHeight()-getPaddingBottom() ), p );
		// SRC_IN keeps source pixels only where the destination oval is opaque, so everything
		// outside the oval ends up transparent.
		p.setXfermode( new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN) );
		canvas.drawBitmap(mCacheBitmap, 0, 0, p);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The rebuild is lazy and happens at draw time, when getWidth and getHeight hold the
		// laid-out size.
		if ( needToReCreateBitmap() ) 
			reCreateBitmap();
		if ( mRoundedBitmap != null ) 
			canvas.drawBitmap(mRoundedBitmap, 0, 0, mPaint);
	}

}
