package net.norvetro;

import android.content.ContentValues;

import java.util.HashMap;
import java.util.Map;

/**
 * View of one namespace in PersistentStore. Reads come straight from the in-memory cache. Writes
 * update the cache immediately and post the matching database task to the engine's event handler,
 * so a read right after a write sees the new value before it reaches disk.
 */
public final class StoreNamespace {

    final String baseKey;
    PersistentStore store;
    /**
     * A single ContentValues reused by every PutEntryTask of this namespace.
     */
    final ContentValues values;

    StoreNamespace(final PersistentStore store, final String baseKey) {
        this.store = store;
        this.values = new ContentValues(3);
        this.baseKey = baseKey;
    }

    /**
     * A missing key returns defaultValue.
     */
    public final boolean getBoolean(final String key, final boolean defaultValue) {
        try {
            final String value = getString(key);
            // Any stored text other than "true" (ignoring case) parses to false, so "yes" yields
            // false rather than the default.
            return value == null ? defaultValue : Boolean.parseBoolean(value);
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

    /**
     * A missing or malformed value returns defaultValue.
     */
    public final long getLong(final String key, final long defaultValue) {
        try {
            // A missing key passes null to parseLong, and the resulting NumberFormatException is
            // caught here.
            return Long.parseLong(getString(key));
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

    public final String getString(final String key) {
        final Map namespaceCache = (Map) store.cache.get(baseKey);
        return namespaceCache == null ? null : (String) namespaceCache.get(key);
    }

    public final Map getAll() {
        final Map namespaceCache = (Map) store.cache.get(baseKey);

        // Returns a copy, so callers can't change the cache through it; the result is empty when
        // the namespace has no entries yet.
        return namespaceCache == null ? new HashMap() : new HashMap(namespaceCache);
    }

    public final void putLong(final String key, final Long value) {
        // A null value is stored as null, so the key stays present with no value.
        putString(key, value == null ? null : value.toString());
    }

    public final void putString(final String key, final String value) {
        Map namespaceCache = (Map) store.cache.get(baseKey);
        if (namespaceCache == null) {
            namespaceCache = new HashMap();
            store.cache.put(baseKey, namespaceCache);
        }
        namespaceCache.put(key, value);

        // The database write happens later on the event handler thread, in posting order.
        store.engine.getEventHandler().post(new PutEntryTask(this, key, value));
    }

    public final void remove(final String key) {
        final Map namespaceCache = (Map) store.cache.get(baseKey);
        if (namespaceCache != null) {
            namespaceCache.remove(key);

            // The delete is posted even if the key wasn't cached, as long as the namespace has a
            // cache map.
            store.engine.getEventHandler().post(new RemoveEntryTask(this, key));
        }
    }

}
