/*
 * Supplies drawables by URL for an async image setter, through three levels. It checks an
 * in-memory LRU cache first, then files in the repository's FileStorage keyed by URL, and finally
 * an HTTP GET. After a 2xx download, the body is written to file storage. Its Last-Modified and
 * ETag headers go into the "file" table under the URL. The drawable is then decoded from the
 * stored file and kept in memory. A null or blank URL yields null without any I/O. load does
 * blocking disk and network work.
 */
package ru.jallarel.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.IOException;

import net.norrorio.android.imagesetter.SetImageViewDrawableAsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageLoader implements SetImageViewDrawableAsyncTask.CachedDrawableLoader {
	
	private final LruCache<String,Drawable> mMemoryCache;
	private final Repository mRepository;
	
	ImageLoader(Repository repository) {
		if ( repository == null ) throw new IllegalArgumentException("Argument 'repository' must not be null");
		mRepository = repository;
		// The default LruCache size counts entries, so at most 20 drawables are held whatever
		// their pixel size.
		mMemoryCache = new LruCache<String, Drawable>(20);
	}
	
	@Override
	public Drawable getFromMemoryCache( String url, Object cookie ) {
		// Memory only; a miss returns null, and only load reaches disk or network.
		return url == null || url.trim().equals("") ? null : mMemoryCache.get(url);
	}
	
	public void removeFromMemoryCache(String url) {
		// Evicting lets the next load decode again from the stored file.
		mMemoryCache.remove(url);
	}

	@Override
	public Drawable load( String url, Object cookie ) throws Exception {
		Drawable res = null;
		if ( url != null && ! url.trim().equals("") ) {
			FileStorage fs = mRepository.getFileStorage();
			File cached = fs.getLocalPath(url);
			if ( cached != null ) {
				// A file already on disk avoids the network; the decoded result is also put into
				// memory.
				res = BitmapDrawable.createFromPath(cached.getPath());
				mMemoryCache.put(url, res);
			} else {
	            HttpGet request = new HttpGet(url);
	            HttpResponse response = new DefaultHttpClient().execute(request);
	            int code = response.getStatusLine().getStatusCode();
	            // Only 2xx counts as success; any other status, 304 included, ends in the
	            // IOException below.
	            if ( code >= 200 && code < 300 ) {
	                // put closes the entity's content stream when it finishes.
	                mRepository.getFileStorage().put( url, response.getEntity().getContent() );
	                String httpDateModified, httpEtag;
	                if ( response.containsHeader( "Last-Modified" ) ) 
	                    httpDateModified = response.getLastHeader( "Last-Modified" ).getValue();
	                else 
	                	httpDateModified = null;
	                if ( response.containsHeader( "ETag" ) ) 
	                    httpEtag = response.getLastHeader( "ETag" ).getValue();
	                else 
	                	httpEtag = null;
	                
	                ContentValues cv = new ContentValues(3);
	                cv.put("url", url);
	                cv.put("httpDateModified", httpDateModified);
	                cv.put("httpEtag", httpEtag);
	                // On a constraint conflict the existing row is replaced rather than the insert
	                // failing. Missing headers are stored as null.
	                mRepository.getDatabase().insertWithOnConflict("file", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	    			// Re-reading through getLocalPath decodes the file the same way a later disk
	    			// hit would.
	    			File stored = fs.getLocalPath(url);
	    			if ( stored != null ) {
	    				res = BitmapDrawable.createFromPath(stored.getPath());
	    				mMemoryCache.put(url, res);	    				
	    			} else {
	    				throw new Exception("File was stored successfully, but has already disappeared");
	    			}
	            } else {
	            	throw new IOException("Couldn't load file '"+url+"'. Server returned status "+code);
	            }
			}
		}
		return res;
	}

}
