/*
 * Stores downloaded banner content on disk and remembers where it lies. Each content id maps to a
 * record holding a numeric folder under the app's files directory in "_apricot" and a path inside
 * it; records sit in a concurrent map and are mirrored as JSON strings in a persisted namespace.
 * onRegister must run first: it sets the folder and namespace and reloads the records. getFile and
 * store both refresh a record's last-required time.
 */
package net.norvetro.ads;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.norvetro.Module;
import net.norvetro.StoreNamespace;
import net.norvetro.util.TarExtractor;
import net.norvetro.banner.ContentType;

import org.json.JSONException;

public class ContentStorage extends Module {
    private File rootDir;
    private StoreNamespace infoStorage;
    /**
     * Highest folder number in use; a new record takes the next one.
     */
    private long lastId = 0;
    /**
     * ConcurrentHashMap rejects null keys, so content ids passed in must not be null.
     */
    private final Map entries = new ConcurrentHashMap();

    private File fileFor(long id) {
        return new File(rootDir, "" + id);
    }

    private static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (File child : children) {
                deleteRecursively(child);
            }
        }

        file.delete();
    }

    public final File getFile(String id) {
        ContentRecord contentInfo = (ContentRecord) entries.get(id);

        File contentFile;
        if (contentInfo == null) {
            contentFile = null;
        } else {
            // Example: a record with folder 4 and path "banner.jpg" resolves to
            // _apricot/4/banner.jpg.
            contentFile = new File(fileFor(contentInfo.id), contentInfo.relativePath);
            if (!contentFile.exists()) {
                // The file is gone from disk, so the record is dropped from memory and from
                // storage, and null is returned.
                entries.remove(id);
                infoStorage.remove(id);

                contentFile = null;
            } else {
                contentInfo.dateLastRequired = System.currentTimeMillis();
                // Persisted again so the new last-required time outlives a restart.
                infoStorage.putString(id, contentInfo.toString());
            }
        }

        return contentFile;
    }

    public final void store(String id, ContentType type, InputStream isStream) throws IOException {
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        } else if (!rootDir.isDirectory()) {
            // A plain file in the way is replaced by the folder.
            rootDir.delete();
            rootDir.mkdirs();
        }

        ContentRecord record = (ContentRecord) entries.get(id);
        File contentDir;
        if (record != null) {
            contentDir = fileFor(record.id);
            // The existing folder number is reused; the entry is put back only after writing, so
            // if writing throws, the id is absent from the map while its stored string remains.
            entries.remove(id);
        } else {
            record = new ContentRecord();
            // Example: with lastId 3 the new record gets folder 4 and lastId becomes 4.
            record.id = lastId += 1;
            contentDir = fileFor(record.id);
        }
        record.dateLastRequired = System.currentTimeMillis();

        // Earlier content is wiped so old files do not mix with the new ones.
        if (contentDir.exists()) {
            deleteRecursively(contentDir);
        }

        switch (type) {
            // Types other than HTML and IMG write nothing and leave relativePath as it was.
            default:
                break;
            case HTML:
                TarExtractor extractor = new TarExtractor();
                File extractedDir = extractor.extractTarGz(isStream, contentDir);
                // The path is the name of the directory that extraction returns, plus
                // "/index.html", taken relative to the record's folder.
                record.relativePath = extractedDir.getName() + "/index.html";
                break;
            case IMG:
                // Fails only when the folder is not a directory and cannot be created.
                if (!contentDir.isDirectory() && !contentDir.mkdirs()) {
                    throw new IOException("Couldn't store content");
                }

                File imgFile = new File(contentDir, "banner.jpg");
                // The stream is copied in 2048-byte chunks into banner.jpg; both streams are
                // closed even if a read or write throws.
                byte[] buffer = new byte[2048];
                BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(imgFile));
                BufferedInputStream bis = new BufferedInputStream(isStream);

                int bytes;
                try {
                    while ((bytes = bis.read(buffer)) != -1) {
                        outStream.write(buffer, 0, bytes);
                    }
                    outStream.flush();
                } finally {
                    outStream.close();
                    bis.close();
                }

                record.relativePath = imgFile.getName();
                break;
        }

        entries.put(id, record);
        infoStorage.putString(id, record.toString());
    }

    @Override
    protected final void onRegister() {
        rootDir = new File(getEngine().getAppContext().getFilesDir(), "_apricot");
        infoStorage = getEngine().forNamespace("ContentStorageModule-ContentInfo");

        // Each stored entry maps a content id to a record's JSON; lastId ends at the largest
        // loaded folder number, so new folders do not clash with loaded ones.
        Set entryKeys = infoStorage.getAll().entrySet();
        Iterator iterator = entryKeys.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            Map.Entry entry = (Map.Entry) iterator.next();
            String id = (String) entry.getKey();
            try {
                ContentRecord record = ContentRecord.fromJson((String) entry.getValue());
                entries.put(id, record);
                if (record.id > lastId) {
                    lastId = record.id;
                }
            } catch (JSONException e) {
                // A record that fails to parse is logged and skipped, and its string stays in
                // storage.
                Log.e("APRICOT-ContentStorageModule", "Couldn't load stored data: that's strange", e);
            }
        }
    }
}
