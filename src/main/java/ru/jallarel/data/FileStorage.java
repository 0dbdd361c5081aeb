/*
 * Keeps one file per string key in the app's external files directory. Each file name is the
 * URL-encoded key, so keys such as URLs become flat names. put streams data into a file,
 * getLocalPath finds an existing one, and remove deletes it. listStoredKeys decodes file names
 * back into keys. The root directory is looked up on every call and can be null when external
 * storage is unavailable.
 */
package ru.jallarel.data;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class FileStorage {
	private static final String TAG = "EXPO-FileStorage";
	private final Context mContext;
	
	public FileStorage(Context context) {
		mContext = context;
	}
	
	/**
	 * Overwrites any file already stored under the key. The given stream is closed on every path,
	 * including failures.
	 */
	public void put(String key, InputStream is) throws IOException {
		File f = new File(getRootDir(), keyToCacheName(key));
		OutputStream os = new FileOutputStream(f);
		boolean stored = false;
		try {
			byte[] buf = new byte[16*1024];
			int count;
			// Copies in 16 KB chunks until read returns -1 at end of stream, or 0.
			while ((count = is.read(buf)) > 0) {
				os.write(buf, 0, count);
			}
			stored = true;
		} finally {
			os.close();
			is.close();
			// a copy cut short is not kept, so only whole files are ever served
			if (!stored) f.delete();
		}
	}

	public void remove(String key) throws IOException {
		File f = getLocalPath(key);
		// A missing file is not an error: getLocalPath gives null and nothing happens. A failed
		// delete is only logged.
		if (f != null && ! f.delete()) {
			Log.e(TAG, "Couldn't delete file");
		}
	}

	public File getLocalPath(String key) {
		File res = null;
		if (getRootDir() != null) {
			res = new File(getRootDir(), keyToCacheName(key));
			// A directory with the encoded name counts as absent.
			if (!res.exists() || !res.isFile()) {
				res = null;
			}
		}
		return res;
	}

	/**
	 * Returns an empty list when storage is unavailable.
	 */
	public List<String> listStoredKeys() {
		if (getRootDir() == null) return new ArrayList<String>();
		File[] files = getRootDir().listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.isFile();
				}
			});
		List<String> res = new ArrayList<String>(files.length);
		for (File f : files) {
			// Decoding reverses keyToCacheName, so the original keys are returned.
			res.add(cacheNameToKey(f.getName()));
		}
		return res;
	}

	private File getRootDir() {
		File res = mContext.getExternalFilesDir(null);
		// external storage may be unavailable
		if ( res == null || ! ( res.exists() || res.mkdirs() ) ) {
			res = null;
		}
		return res;
	}

	private static String keyToCacheName(String key) {
		return URLEncoder.encode(key);
	}

	private static String cacheNameToKey(String cacheName) {
		return URLDecoder.decode(cacheName);
	}
}
