/*
 * Downloads every file the repository reports as needed, using HTTP conditional requests so
 * unchanged files are not fetched again. loadAndStoreData reads each stored url's Last-Modified
 * and ETag values from the file table, calls loadOrUpdateFile per url and writes the returned
 * values back; a failing file is logged and skipped. FileStorageInfo carries the two header values
 * between the table and the request. ACTION_FILES_LOADED is broadcast once every url has been
 * tried.
 */
package ru.jallarel.data.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import ru.jallarel.data.LoadDataTask;
import ru.jallarel.data.Repository;
import ru.jallarel.util.DbUtil;

public class LoadFilesTask extends LoadDataTask {
	private static final String TAG = "EXPO-LoadFilesTask";

	public static final String ACTION_FILES_LOADED = "ACTION_FILES_LOADED";

	public LoadFilesTask(Context context, Repository repository) {
		super(context, repository);
	}

	@Override
	public void loadAndStoreData() throws Exception {
		Set<String> files = getRepository().getAllNeededFiles();
		Map<String, FileStorageInfo> filesStorageInfo = new HashMap<String, FileStorageInfo>();

		// load storage metadata
		{
			Cursor c = getDatabase().query("file",
					DbUtil.cols("url", "httpDateModified", "httpEtag"),
					null, null, null, null, null);
			int i_url = c.getColumnIndex("url");
			int i_httpDateModified = c.getColumnIndex("httpDateModified");
			int i_httpEtag = c.getColumnIndex("httpEtag");

			try {
				while (c.moveToNext()) {
					filesStorageInfo.put(DbUtil.getString(c, i_url),
							new FileStorageInfo(DbUtil.getString(c, i_httpDateModified),
									DbUtil.getString(c, i_httpEtag)));
				}
			} finally {
				c.close();
			}
		}

		ContentValues cv = new ContentValues(3);
		// Each url has its own try block, so one failed download does not stop the rest; the row
		// is replaced on conflict, and the shared cv gets the same three keys overwritten each
		// time.
		for (String url : files) {
			try {
				FileStorageInfo info = loadOrUpdateFile(url,
						filesStorageInfo.get(url));
				cv.put("url", url);
				cv.put("httpDateModified", info.httpDateModified);
				cv.put("httpEtag", info.httpEtag);
				getDatabase().insertWithOnConflict("file", null, cv,
						SQLiteDatabase.CONFLICT_REPLACE);
			} catch (Exception ex) {
				Log.e(TAG, "Couldn't load file", ex);
			}
		}

		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
				new Intent(ACTION_FILES_LOADED));
	}

	private FileStorageInfo loadOrUpdateFile(String url,
			FileStorageInfo storageInfo) throws Exception{
		File localFile = getFileStorage().getLocalPath(url);

		HttpGet req = new HttpGet(url);
		// Validators are sent only when a local path exists and metadata is stored; otherwise the
		// request is unconditional and the full body is fetched.
		if (localFile != null && storageInfo != null) {
			if (storageInfo.httpDateModified != null)
				req.addHeader("If-Modified-Since",
						storageInfo.httpDateModified);
			if (storageInfo.httpEtag != null)
				req.addHeader("If-None-Match", storageInfo.httpEtag);
		}

		HttpResponse resp = new DefaultHttpClient()
				.execute(req);

		int statusCode = resp.getStatusLine().getStatusCode();
		// Any 2xx stores the body and takes fresh validators from the response, clearing a value
		// whose header is absent; 304 returns the stored info unchanged; any other status, e.g.
		// 404, throws IOException.
		if (statusCode >= 200 && statusCode < 300) {
			getFileStorage().put(url, resp.getEntity().getContent());

			if (storageInfo == null)
				storageInfo = new FileStorageInfo();

			if (resp.containsHeader("Last-Modified"))
				storageInfo.httpDateModified = resp
						.getLastHeader("Last-Modified").getValue();
			else
				storageInfo.httpDateModified = null;
			if (resp.containsHeader("ETag"))
				storageInfo.httpEtag = resp.getLastHeader("ETag").getValue();
			else
				storageInfo.httpEtag = null;

			// drop the stale copy from the memory cache
			getRepository().getImageLoader().removeFromMemoryCache(url);
		} else if (statusCode != HttpStatus.SC_NOT_MODIFIED) {
			throw new IOException("Couldn't load file '" + url
					+ "'. Server returned status " + statusCode);
		}
		return storageInfo;
	}

	/**
	 * Either field may be null, and then the matching conditional header is not sent.
	 */
	private static class FileStorageInfo {
		public String httpDateModified;
		public String httpEtag;

		public FileStorageInfo() {
		}

		public FileStorageInfo(String httpDateModified, String httpEtag) {
			this.httpDateModified = httpDateModified;
			this.httpEtag = httpEtag;
		}
	}

}
