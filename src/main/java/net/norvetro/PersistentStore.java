/*
 * Key-value store in SQLite, mirrored in memory as a map from namespace to a map of keys to
 * values. load opens the database, prepares the delete statement and reads every row into the
 * cache. StoreNamespace then reads from the cache, writes to it immediately, and posts the
 * database write to the engine's event handler. close releases the statement and the database, so
 * it must come after load. The class also holds static helpers for density conversion, compact
 * hashes and MD5 hex.
 */
package net.norvetro;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulates access to persistent key-value storage
 */
public class PersistentStore {

    /**
     * Outer keys are base keys, and each value is a map from key to value string, created for a
     * namespace on its first write or when load finds its first row.
     */
    final Map cache;
    final ApricotEngine engine;
    SQLiteDatabase database;
    /**
     * Compiled once in load and reused by every RemoveEntryTask, which rebinds both parameters on
     * each run.
     */
    SQLiteStatement deleteStatement;

    public PersistentStore(final ApricotEngine engine) {
        this.cache = new HashMap();

        if (engine == null) {
            throw new IllegalArgumentException("Argument 'engine' must not be null");
        }

        this.engine = engine;
    }

    public static int dpToPx(final Context context, final int dp) {
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        final DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // The result depends on screen density, e.g. 54 px for 36 dp at density 1.5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
    }

    public static String toCompactHash(Object obj) {
        // Widened to long before the sign flip so that negating the smallest int can't overflow.
        long hashCode = obj.hashCode();
        if (hashCode < 0) {
            hashCode = -1 * hashCode;
        }

        final StringBuilder result = new StringBuilder(10);

        // 60 symbols: digits, lowercase letters, and uppercase letters without D and O.
        final String alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCEFGHIJKLMNPQRSTUVWXYZ";
        final long radix = alphabet.length();

        // Digits are appended least significant first, so 61 gives "11" and 65 gives "51". A zero
        // hash skips the loop and returns an empty string.
        for (long t = hashCode; t != 0; t /= radix) {
            // The remainder is taken on the long, since t may be 2^31, which an int cast would make
            // negative.
            final int digitIndex = (int) (t % radix);
            result.append(alphabet.charAt(digitIndex));
        }

        return result.toString();
    }

    public static BannerProviderRegistry getSharedRegistry() {
        return Apricot.getRegistry();
    }

    public static String md5Hex(String input) {
        // Null or empty input returns null rather than a hash.
        if (input == null || input.length() == 0) {
            return null;
        }

        try {
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(input.getBytes("UTF-8"));
            final byte[] digest = md5.digest();
            if (digest == null || digest.length == 0) {
                return null;
            }

            final StringBuilder result = new StringBuilder();

            for (final byte piece : digest) {
                // The inner loop writes the high nibble and then the low one as lowercase hex. The
                // masks keep sign-extended negative bytes correct, so byte 0xab gives "ab".
                int nibble = (piece >>> 4) & 0x0f;
                for (int i = 0; i < 2; i++) {
                    if (nibble >= 0 && nibble <= 9) {
                        result.append((char) ('0' + nibble));
                    } else {
                        result.append((char) ('a' + (nibble - 10)));
                    }

                    nibble = piece & 0x0f;
                }
            }

            return result.toString();
        } catch (final Exception ignored) {
        }

        return null;
    }

    public StoreNamespace forKey(final String key) {
        if (key == null || "".equals(key)) {
            throw new IllegalArgumentException("Argument 'baseKey' must not be null nor empty");
        }

        return new StoreNamespace(this, key);
    }

    public void load() {
        // On first run, getWritableDatabase creates the table through DatabaseHelper.onCreate.
        database = new DatabaseHelper(engine.getAppContext()).getWritableDatabase();

        deleteStatement = database.compileStatement("DELETE FROM data WHERE baseKey = ? AND key = ?");
        database.compileStatement("DELETE FROM data WHERE baseKey = ?").close();

        final Cursor cursor = database.query("data", null, null, null, null, null, null);

        try {
            final int baseKeyColumn = cursor.getColumnIndex("baseKey");
            final int keyColumn = cursor.getColumnIndex("key");
            final int valueColumn = cursor.getColumnIndex("value");

            while (cursor.moveToNext()) {
                final String baseKey = cursor.getString(baseKeyColumn);
                final String key = cursor.getString(keyColumn);
                final String value = cursor.getString(valueColumn);

                Map namespaceCache = (Map) cache.get(baseKey);

                // Namespace maps are created lazily, one for each distinct baseKey found in the
                // rows.
                if (namespaceCache == null) {
                    namespaceCache = new HashMap();
                    cache.put(baseKey, namespaceCache);
                }

                namespaceCache.put(key, value);
            }
        } finally {
            cursor.close();
        }
    }

    public void close() {
        deleteStatement.close();
        database.close();
    }

}
