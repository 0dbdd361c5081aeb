package net.norvetro;

import android.database.sqlite.SQLiteDatabase;

/**
 * Background write of one key-value pair into the data table, replacing any existing row for the
 * same namespace and key.
 */
final class PutEntryTask implements Runnable {

    private StoreNamespace namespace;
    private String key;
    private String value;

    PutEntryTask(final StoreNamespace namespace, final String key, final String value) {
        this.namespace = namespace;
        this.key = key;
        this.value = value;
    }

    /**
     * Fills the namespace's single shared ContentValues, so these tasks rely on running one at a
     * time on the event handler thread.
     */
    @Override
    public final void run() {
        namespace.values.put("baseKey", namespace.baseKey);
        namespace.values.put("key", key);
        namespace.values.put("value", value);

        namespace.store.database.insertWithOnConflict("data", null, namespace.values, SQLiteDatabase.CONFLICT_REPLACE);
    }

}
