/*
 * Loads parsed SVG images by URL through three levels: an in-memory LRU cache, then the
 * repository's file storage, then an HTTP download. A download is written into file storage, and
 * its Last-Modified and ETag headers are recorded in the file table. The image is then parsed from
 * the stored copy, so both non-memory paths parse from a local file and put the result in the
 * memory cache.
 */
package ru.jallarel.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.LruCache;

import com.larvalabs.svgandroid_fork.SVG;
import com.larvalabs.svgandroid_fork.SVGParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SvgLoader {
    private final Repository mRepository;
    /**
     * Holds at most 10 parsed images, keyed by URL alone; the layers argument is not part of the
     * key, so a hit returns the image as parsed with the first caller's layers.
     */
    private final LruCache<String, SVG> mMemoryCache;

    /**
     * The repository is required because every path except a memory hit reaches its file storage.
     */
    SvgLoader(Repository repository) {
        if (repository == null) {
            throw new IllegalArgumentException("Argument 'repository' must not be null");
        }

        mRepository = repository;
        mMemoryCache = new LruCache<String, SVG>(10);
    }

    public SVG load(String url, String[] layers) throws Exception {
        SVG res;
        SVG memCached = mMemoryCache.get(url);
        if (memCached == null) {
            FileStorage fileStorage = mRepository.getFileStorage();
            File cached = fileStorage.getLocalPath(url);
            if (cached != null) {
                try (FileInputStream in = new FileInputStream(cached.getPath())) {
                    res = SVGParser.getSVGFromInputStream(in, layers);
                }
                mMemoryCache.put(url, res);
            } else {
                HttpGet request = new HttpGet(url);
                HttpResponse response = new DefaultHttpClient().execute(request);

                int code = response.getStatusLine().getStatusCode();
                // Any status outside 200 to 299 throws before anything is stored or cached.
                if (code < 200 || code >= 300) {
                    throw new IOException("Couldn't load file '" + url + "'. Server returned status " + code);
                }

                mRepository.getFileStorage().put(url, response.getEntity().getContent());

                String httpDateModified;
                if (response.containsHeader("Last-Modified")) {
                    httpDateModified = response.getLastHeader("Last-Modified").getValue();
                } else {
                    httpDateModified = null;
                }
                String httpEtag;
                if (response.containsHeader("ETag")) {
                    httpEtag = response.getLastHeader("ETag").getValue();
                } else {
                    httpEtag = null;
                }
                ContentValues cv = new ContentValues(3);
                cv.put("url", url);
                cv.put("httpDateModified", httpDateModified);
                cv.put("httpEtag", httpEtag);
                // A conflicting row is replaced, and missing headers are written as null.
                mRepository.getDatabase().insertWithOnConflict("file", null, cv,
                        SQLiteDatabase.CONFLICT_REPLACE);
                // The stored file is looked up again and parsed from disk; if it cannot be found,
                // the call fails even though the download succeeded.
                File stored = fileStorage.getLocalPath(url);
                if (stored == null) {
                    throw new Exception("File was stored successfully, but has already disappeared");
                }
                try (FileInputStream in = new FileInputStream(stored.getPath())) {
                    res = SVGParser.getSVGFromInputStream(in, layers);
                }
                mMemoryCache.put(url, res);
            }
        } else {
            res = memCached;
        }
        return res;
    }
}
