/*
 * Loads a drawable for an ImageView on a worker thread, using a caller-supplied loader that also
 * offers a memory-cache lookup. On the UI thread, onPreExecute decides among three outcomes:
 * cancel this task or an older one, show the no-image or cached drawable right away, or install an
 * AsyncDrawableProxy. That proxy wraps the loading drawable and holds a weak reference back to the
 * task. doInBackground calls the loader and records either the drawable or the exception.
 * onPostExecute posts a runnable that applies the result or the error drawable, but only while the
 * view still shows a proxy pointing at this exact task. Tasks compare equal by image URL, and that
 * is how a repeated request for the same view is dropped.
 */
package net.norrorio.android.imagesetter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SetImageViewDrawableAsyncTask extends AsyncTask<Void, Void, SoftReference<Drawable>> {
	private static final String TAG = "SetImageViewDrawableAsyncTask";
	
	/**
	 * Held weakly so a pending task does not keep the view alive; every use re-reads it and stops
	 * on null.
	 */
	private final WeakReference<ImageView> mImageViewReference;
    private final String mImageUrl;
    private final CachedDrawableLoader mLoader;
    private final Drawable mNoImageDrawable; 
    private final Drawable mLoadingDrawable;
    private final Drawable mErrorDrawable;
    private final Object mCookie;
    /**
     * Written on the worker thread and cleared in onPostExecute; the view only receives the
     * drawable through the soft reference that doInBackground returns.
     */
    private Drawable mResult;
    /**
     * Non-null once load has thrown; onPostExecute then shows mErrorDrawable instead of the
     * result.
     */
    private Exception mError;

    /**
     * Hash and equality look only at mImageUrl, so two tasks for the same URL are equal whatever
     * their view, loader or cookie; two null-URL tasks are equal too.
     */
    @Override
    public int hashCode() {
    	return mImageUrl == null ? 0 : mImageUrl.hashCode();
    }
    
    @Override
    public boolean equals(Object o) {
    	boolean result = false;
    	
    	if (o instanceof SetImageViewDrawableAsyncTask) {
    		String otherImageUrl = ((SetImageViewDrawableAsyncTask)o).mImageUrl;
    		// && binds tighter than ||, so this reads as (both null) or (this URL non-null and
    		// equal to the other).
    		result = mImageUrl == null && otherImageUrl == null || 
    			mImageUrl != null && mImageUrl.equals(otherImageUrl);
    	}

    	return result;
    }
    
    /**
     * load runs on the worker thread from doInBackground, while getFromMemoryCache runs on the UI
     * thread from onPreExecute; a null return from the cache lookup means a miss.
     */
    public interface CachedDrawableLoader {
    	/**
    	 * @param cookie any application specific data
    	 */
    	public Drawable load(String imageUrl, Object cookie) throws Exception;
    	
    	/**
    	 * @param cookie any application specific data
    	 */
    	public Drawable getFromMemoryCache(String imageUrl, Object cookie);
    };
        
    /**
     * @param noImageDrawable drawable to set when image url is null
 	 * @param loadingDrawable drawable to set when loading
 	 * @param errorDrawable drawable to set when error occurred
     * @param cookie any application specific data
     */
    public SetImageViewDrawableAsyncTask(
    		ImageView imageView,
    		String imageUrl,
    		CachedDrawableLoader drawableLoader,
    		Drawable noImageDrawable,
    		Drawable loadingDrawable,
    		Drawable errorDrawable,
    		Object cookie) {
    	// Only the view and loader are required; the three drawables and the cookie may be null
    	// and are passed on as they are.
    	if (imageView == null) {
			throw new IllegalArgumentException("Argument 'imageView' must not be null");
    	}
    	
    	if (drawableLoader == null) {
			throw new IllegalArgumentException("Argument 'loader' must not be null");
    	}
    	
    	mImageViewReference = new WeakReference<ImageView>(imageView);
        mImageUrl = imageUrl;
        mLoader = drawableLoader;
        mNoImageDrawable = noImageDrawable;
        mLoadingDrawable = loadingDrawable;
        mErrorDrawable = errorDrawable;
        mCookie = cookie;
    }
    
	/**
	 * Stands in the ImageView while loading, forwarding drawing and state calls to the wrapped
	 * drawable or to the base Drawable when it is null. It also records, weakly, the task that
	 * installed it, so onPreExecute and onPostExecute can tell which task owns the view.
	 */
	private static class AsyncDrawableProxy extends Drawable implements Drawable.Callback {
		private final WeakReference<SetImageViewDrawableAsyncTask> mDownloadTaskReference;
		private final Drawable mDrawable;

		/**
		 * onStateChange, onBoundsChange and onLevelChange are protected in Drawable, so they
		 * cannot be called on another drawable directly. Reflection makes them callable here. If a
		 * lookup fails, the exception is printed and that Method field stays null.
		 */
		private void extractProtectedMethods() {
			// extract all Drawable's protected methods we have to implement
			try {
				mOnStateChangeMethod = Drawable.class.getDeclaredMethod("onStateChange", int[].class);
				mOnStateChangeMethod.setAccessible(true);
				
				mOnBoundsChangeMethod = Drawable.class.getDeclaredMethod("onBoundsChange", Rect.class);
				mOnBoundsChangeMethod.setAccessible(true);

				mOnLevelChangeMethod = Drawable.class.getDeclaredMethod("onLevelChange", int.class);
				mOnLevelChangeMethod.setAccessible(true);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
		
		public AsyncDrawableProxy(
				Drawable drawable,
				SetImageViewDrawableAsyncTask downloadTask) {
			
			extractProtectedMethods();
			
			mDrawable = drawable;
			if (mDrawable != null) {
				// Routes the wrapped drawable's invalidate and schedule requests to this proxy,
				// which passes them on to the view.
				mDrawable.setCallback(this);
			}
			// Weak so that a view holding the proxy does not keep a finished task alive;
			// getSetterTask may return null once the task is collected.
			mDownloadTaskReference = new WeakReference<SetImageViewDrawableAsyncTask>(downloadTask);
		}
		
		public AsyncDrawableProxy(
				Resources res,
				Bitmap bitmap,
				SetImageViewDrawableAsyncTask downloadTask) {
			
			extractProtectedMethods();
			
			// Here the wrapped drawable is always a new BitmapDrawable, so mDrawable is never null
			// for this constructor.
			mDrawable = new BitmapDrawable(res, bitmap);
			mDrawable.setCallback(this);
			mDownloadTaskReference = new WeakReference<SetImageViewDrawableAsyncTask>(downloadTask);
		}
					
		public SetImageViewDrawableAsyncTask getSetterTask() {
			return mDownloadTaskReference.get();
		}
		
		public Drawable getDrawable() {
			return mDrawable;
		}

		@Override
		public void draw(Canvas canvas) {
			if (mDrawable != null) {
				mDrawable.draw(canvas);
			}
		}

		@Override
		public void setAlpha(int alpha) {
			if (mDrawable != null) {
				mDrawable.setAlpha(alpha);
			}
		}
		
		@Override
		public void setColorFilter(ColorFilter cf) {
			if (mDrawable != null) {
				mDrawable.setColorFilter(cf);
			}
		}

		@Override
		public int getOpacity() {
			return mDrawable == null ? PixelFormat.UNKNOWN : mDrawable.getOpacity();
		}
		
		@Override
		public void setBounds(int left, int top, int right, int bottom) {
			// Bounds go to the wrapped drawable; the proxy's own bounds change only when nothing
			// is wrapped.
			if (mDrawable != null) {
				mDrawable.setBounds(left, top, right, bottom);
			} else {
				super.setBounds(left, top, right, bottom);
			}
		}

		@Override
		public void setBounds(Rect bounds) {
			if (mDrawable != null) {
				mDrawable.setBounds(bounds);
			} else {
				super.setBounds(bounds);
			}
		}

		@Override
		public void setChangingConfigurations(int configs) {
			if (mDrawable != null) {
				mDrawable.setChangingConfigurations(configs);
			} else {
				super.setChangingConfigurations(configs);
			}
		}
		
		@Override
		public int getChangingConfigurations() {
			return mDrawable == null ? super.getChangingConfigurations() : mDrawable.getChangingConfigurations();
		}

		@Override
		public void setDither(boolean dither) {
			if (mDrawable != null) {
				mDrawable.setDither(dither);
			} else {
				super.setDither(dither);
			}
		}
		
		@Override
		public void setFilterBitmap(boolean filter) {
			if (mDrawable != null) {
				mDrawable.setFilterBitmap(filter);
			} else {
				super.setFilterBitmap(filter);
			}
		}

		@Override
		public Callback getCallback() {
			// After the constructor the wrapped drawable's callback is this proxy, so that is what
			// callers see here.
			return mDrawable == null ? super.getCallback() : mDrawable.getCallback();
		}
		
		@Override
		public void invalidateSelf() {
			if (mDrawable != null) {
				mDrawable.invalidateSelf();
			} else {
				super.invalidateSelf();
			}
		}
		
		@Override
		public void scheduleSelf(Runnable what, long when) {
			if (mDrawable != null) {
				mDrawable.scheduleSelf(what, when);
			} else {
				super.scheduleSelf(what, when);
			}
		}
		
		@Override
		public void unscheduleSelf(Runnable what) {
			if (mDrawable != null) {
				mDrawable.unscheduleSelf(what);
			} else {
				super.unscheduleSelf(what);
			}
		}

		/**
		 * The wrapped drawable's callback is this proxy, and these pass its calls on to the
		 * proxy's own callback, the view.
		 */
		@Override
		public void invalidateDrawable(Drawable who) {
			// Uses super.getCallback to reach the view; this.getCallback would return the wrapped
			// drawable's callback, which is the proxy itself.
			Callback callback = super.getCallback();
			if (callback != null) {
				// Passes this rather than who, so the view is told about the drawable it actually
				// holds, not the inner one.
				callback.invalidateDrawable(this);
			}
		}

		@Override
		public void scheduleDrawable(Drawable who, Runnable what, long when) {
			Callback callback = super.getCallback();
			if (callback != null) {
				callback.scheduleDrawable(this, what, when);
			}
		}

		@Override
		public void unscheduleDrawable(Drawable who, Runnable what) {
			Callback callback = super.getCallback();
			if (callback != null) {
				callback.unscheduleDrawable(this, what);
			}
		}

		@Override
		public void setColorFilter(int color, PorterDuff.Mode mode) {
			if (mDrawable != null) {
				mDrawable.setColorFilter(color, mode);
			} else {
				super.setColorFilter(color, mode);
			}
		}
		
		@Override
		public void clearColorFilter() {
			if (mDrawable != null) {
				mDrawable.clearColorFilter();
			} else {
				super.clearColorFilter();
			}
		}
		
		@Override
		public boolean isStateful() {
			return mDrawable == null ? super.isStateful() : mDrawable.isStateful();
		}

		@Override
		public boolean setState(int[] stateSet) {
			return mDrawable == null ? super.setState(stateSet) : mDrawable.setState(stateSet);
		}

		@Override
		public int[] getState() {
			return mDrawable == null ? super.getState() : mDrawable.getState();
		}

		@Override
		public void jumpToCurrentState() {
			if (mDrawable != null) {
				mDrawable.jumpToCurrentState();
			} else {
				super.jumpToCurrentState();
			}
		}
		
		@Override
		public Drawable getCurrent() {
			return mDrawable == null ? super.getCurrent() : mDrawable.getCurrent();
		}
		
		@Override
		public boolean setVisible(boolean visible, boolean restart) {
			return mDrawable == null ? super.setVisible(visible, restart) : mDrawable.setVisible(visible, restart);
		}
		
		@Override
		public Region getTransparentRegion() {
			return mDrawable == null ? super.getTransparentRegion() : mDrawable.getTransparentRegion();
		}

		@Override
		public int getIntrinsicWidth() {
			return mDrawable == null ? super.getIntrinsicWidth() : mDrawable.getIntrinsicWidth();
		}

		@Override
		public int getIntrinsicHeight() {
			return mDrawable == null ? super.getIntrinsicHeight() : mDrawable.getIntrinsicHeight();
		}

		@Override
		public int getMinimumWidth() {
			return mDrawable == null ? super.getMinimumWidth() : mDrawable.getMinimumWidth();
		}

		@Override
		public int getMinimumHeight() {
			return mDrawable == null ? super.getMinimumHeight() : mDrawable.getMinimumHeight();
		}

		@Override
		public boolean getPadding(Rect padding) {
			return mDrawable == null ? super.getPadding(padding) : mDrawable.getPadding(padding);
		}
		
		@Override
		public Drawable mutate() {
			// The view keeps what mutate returns, so it must stay this proxy.
			if (mDrawable != null) {
				// Mutates the inner drawable in place and still returns the proxy, so the view
				// keeps the task link.
				mDrawable.mutate();
			}
			return this;
		}
		
		@Override
		public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs)
				throws XmlPullParserException, IOException {
			if (mDrawable != null) {
				mDrawable.inflate(r, parser, attrs);
			} else {
				super.inflate(r, parser, attrs);
			}
		}

		@Override
		public ConstantState getConstantState() {
			return mDrawable == null ? super.getConstantState() : mDrawable.getConstantState();
		}
		
		private Method mOnStateChangeMethod;
		@Override
		protected boolean onStateChange(int[] state) {
			boolean result = false;
			
			if (mDrawable != null) {
				try {
					// The cast passes the whole int[] as the single argument of onStateChange; the
					// Boolean result is unboxed.
					result = (Boolean)mOnStateChangeMethod.invoke(mDrawable, (Object)state);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			} else {
				result = super.onStateChange(state);
			}
			
			return result;
		}

		private Method mOnBoundsChangeMethod;
		@Override
		protected void onBoundsChange(Rect bounds) {
			if (mDrawable != null) {
				try {
					mOnBoundsChangeMethod.invoke(mDrawable, bounds);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			} else {
				super.onBoundsChange(bounds);
			}			
		}
		
		private Method mOnLevelChangeMethod;
		@Override
		protected boolean onLevelChange(int level) {
			boolean result = false;
			
			if (mDrawable != null) {
				try {
					// level is boxed to Integer for invoke; if the call throws, result stays
					// false.
					result = (Boolean)mOnLevelChangeMethod.invoke(mDrawable, level);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			} else {
				result = super.onLevelChange(level);
			}
			
			return result;
		}
	}

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before any background work.
        ImageView imageView = mImageViewReference.get();

        if (imageView == null) {
            cancel(true);
            return;
        }
        
        // check if image view already has some drawable and this drawable 
        // is a loading one.
        // this means, we should check for which url this drawable is to decide
        // whether we should cancel this task or not or don't cancel but cancel
        // old one.
        
        final Drawable curImageDrawable = imageView.getDrawable();
        if (curImageDrawable instanceof AsyncDrawableProxy) {
            final SetImageViewDrawableAsyncTask curSetterTask = ((AsyncDrawableProxy)curImageDrawable).getSetterTask();

			// equals compares URLs. If the view's proxy belongs to a task for the same URL, that
			// load is already under way and this task drops itself. A collected task gives null,
			// equals(null) is false, and control goes to the else branch.
			if (equals(curSetterTask)) {
				// loading drawable already set but task still running
				// cancel this task
				cancel(true);
				return;
			} else {
				// other task of different purpose is running
				// cancel it since we're going to set other task
				if (curSetterTask != null) {
					// The older task for another URL is cancelled. Even if it still finishes, its
					// posted check fails, because the view will then hold this task's proxy.
					curSetterTask.cancel(true);
				}
			}
        }

        // Cancelling here also keeps onPostExecute from being called for this task.
        if (mImageUrl == null) {
        	// there's no url - this means we should just set empty bitmap
        	imageView.setImageDrawable(mNoImageDrawable);
        	cancel(true);
        	return;
        }

        // A cache hit is shown synchronously, with no loading placeholder in between.
        Drawable fromMemCache = mLoader.getFromMemoryCache(mImageUrl, mCookie);
        if (fromMemCache != null) {
        	// use it immediately
        	imageView.setImageDrawable(fromMemCache);
        	cancel(true);
        	return;
        }

        // we have to use special technique in order to store task reference
        // into image view

		imageView.setImageDrawable(
				new AsyncDrawableProxy(mLoadingDrawable, this));
	}
    
	@Override
	protected SoftReference<Drawable> doInBackground(Void... unused) {
		SoftReference<Drawable> result = null;
		
		try {
			mResult = mLoader.load(mImageUrl, mCookie);
			// mResult keeps a strong reference until onPostExecute clears it, so the soft
			// reference cannot be emptied before then.
			result = new SoftReference<Drawable>(mResult);
		} catch (Exception ex) {
			mError = ex;
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(final SoftReference<Drawable> result) {
	    final ImageView imageView = mImageViewReference.get();

	    // From here the drawable survives only through the soft reference until the posted
	    // runnable reads it.
	    mResult = null;
	    
	    if (imageView == null) {
			// no view to post results
			return;
		}

	    // Defers the ownership check and the update to a later message on the view's queue; the
	    // view is fetched again there.
	    imageView.post(new Runnable() {
			@Override
			public void run() {
			    final ImageView imageView = mImageViewReference.get();

			    if (imageView == null) {
					// no view to post results
					return;
				}

				final Drawable curImageDrawable = imageView.getDrawable();

				// Identity, not equals, is checked. Example: the view shows task A's proxy, then
				// task B for another URL cancels A and installs its own proxy. When A finishes,
				// both isCancelled and the identity test stop it from overwriting B.
				if (!isCancelled() && (
					curImageDrawable instanceof AsyncDrawableProxy &&
					SetImageViewDrawableAsyncTask.this == ((AsyncDrawableProxy)curImageDrawable).getSetterTask()
					)) {
				    if (mError != null) {
						imageView.setImageDrawable(mErrorDrawable);
				    } else {
						// If the soft reference has been cleared, or the loader returned null, the
						// view is left with no drawable.
						imageView.setImageDrawable(null == result ? null : result.get());
					}
				}
			}
	    });
	}
	
	/**
	 * 
	 * @return 'this' so it's possible to chain call .get() for example
	 */
	public SetImageViewDrawableAsyncTask exec() {
		// From Honeycomb on, execute runs tasks one after another, so the thread pool executor is
		// chosen to load several images at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			execute();
		}
		
		return this;
	}
}
