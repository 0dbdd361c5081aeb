/*
 * Sets a TextView's text from a caller-supplied loader on a worker thread, following the same
 * pattern as the image setter: a memory-cache lookup first, and a weakly held view. Ownership is
 * marked with an OurTag stored in the view's tag, which holds a weak reference to the task, rather
 * than with a wrapping drawable. onPreExecute uses that tag to cancel either this task or the
 * previous one. onPostExecute sets the text only if the tag still names this task. Tasks are equal
 * when their params are equal, and a failed load clears the text.
 */
package net.norrorio.android.imagesetter;

import android.os.AsyncTask;
import android.os.Build;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public class SetTextViewTextAsyncTask extends AsyncTask<Void, Void, SoftReference<CharSequence>> {
	private static final String TAG = "SetTextViewTextAsyncTask";
	
	private final WeakReference<TextView> mTextViewReference;
    private final CachedTextLoader mLoader;
    private final Object mParam; 
    private CharSequence mResult;
    private Exception mError;

    /**
     * Equality and hash depend only on mParam, using its own equals and hashCode.
     */
    @Override
    public int hashCode() {
    	return mParam == null ? 0 : mParam.hashCode();
    }
    
    @Override
    public boolean equals(Object o) {
    	boolean result = false;
    	
    	if (o instanceof SetTextViewTextAsyncTask) {
    		Object otherParam = ((SetTextViewTextAsyncTask)o).mParam;
    		result = mParam == null && otherParam == null || 
    			mParam != null && mParam.equals(otherParam);
    	}

    	return result;
    }
    
    public interface CachedTextLoader {
    	/**
    	 * @param param any application specific data
    	 */
    	public CharSequence load(Object param) throws Exception;
    	
    	/**
    	 * @param param any application specific data
    	 */
    	public CharSequence getFromMemoryCache(Object param);
    };
        
    /**
     * @param param any application specific data
     */
    public SetTextViewTextAsyncTask(
    		TextView textView,
    		CachedTextLoader textLoader,
    		Object param) {
    	if (textView == null) {
			throw new IllegalArgumentException("Argument 'textView' must not be null");
    	}
    	
    	if (textLoader == null) {
			throw new IllegalArgumentException("Argument 'loader' must not be null");
    	}
    	
    	mTextViewReference = new WeakReference<TextView>(textView);
        mLoader = textLoader;
        mParam = param;
    }
    
	/**
	 * Its own class lets onPreExecute tell this marker apart from any other tag on the view.
	 */
	private static class OurTag {
		private final WeakReference<SetTextViewTextAsyncTask> mDownloadTaskReference;

		public OurTag(SetTextViewTextAsyncTask downloadTask) {
			mDownloadTaskReference = new WeakReference<SetTextViewTextAsyncTask>(downloadTask);
		}
					
		public SetTextViewTextAsyncTask getSetterTask() {
			return mDownloadTaskReference.get();
		}
	}

    @Override
    protected void onPreExecute() {
        TextView textView = mTextViewReference.get();

        if (textView == null) {
            cancel(true);
            return;
        }

        // A tag of another type is ignored here and later replaced by setTag.
        final Object curTag = textView.getTag();
        if (curTag instanceof OurTag) {
			final SetTextViewTextAsyncTask curSetterTask = ((OurTag)curTag).getSetterTask();

			// A task for an equal param already owns this view, so this one drops itself.
			if (equals(curSetterTask)) {
				// same task
				cancel(true);
				return;
			} else {
				if (curSetterTask != null) {
					curSetterTask.cancel(true);
				}
			}
        }

        // A null param clears the text; cancelling keeps onPostExecute from running.
        if (mParam == null) {
        	// there's no param - this means we should just set empty text
        	textView.setText(null);
        	cancel(true);
        	return;
        }

        CharSequence fromMemCache = mLoader.getFromMemoryCache(mParam);
        if (fromMemCache != null) {
        	// use it immediately
        	textView.setText(fromMemCache);
        	cancel(true);
        	return;
        }

		// we have to use special technique in order to store task reference
        // into text view

		textView.setTag(new OurTag(this));
	}
    
	@Override
	protected SoftReference<CharSequence> doInBackground(Void... unused) {
		SoftReference<CharSequence> result = null;
		
		try {
			mResult = mLoader.load(mParam);
			// mResult holds a strong reference until onPostExecute clears it, so the soft
			// reference stays filled until then.
			result = new SoftReference<CharSequence>(mResult);
		} catch (Exception ex) {
			mError = ex;
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(final SoftReference<CharSequence> result) {
	    final TextView textView = mTextViewReference.get();

	    mResult = null;
	    
	    if (textView == null) {
			// no view to post results
			return;
		}

	    textView.post(new Runnable() {
			@Override
			public void run() {
			    final TextView textView = mTextViewReference.get();

			    if (textView == null) {
					// no view to post results
					return;
				}

				final Object curTag = textView.getTag();

				// Applies only when the tag still refers to this very task, so a newer task's text
				// is never overwritten.
				if (!isCancelled() && (
					curTag instanceof OurTag &&
					SetTextViewTextAsyncTask.this == ((OurTag)curTag).getSetterTask()
					)) {
				    if (mError != null) {
						// A failure clears the text; there is no error text to show.
						textView.setText(null);
				    } else {
						textView.setText(null == result ? null : result.get());
					}
				}
			}
	    });
	}
	
	/**
	 * 
	 * @return 'this' so it's possible to chain call .get() for example
	 */
	public SetTextViewTextAsyncTask exec() {
		// From Honeycomb on, the thread pool executor lets several texts load at once instead of
		// one after another.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			execute();
		}
		
		return this;
	}
}
