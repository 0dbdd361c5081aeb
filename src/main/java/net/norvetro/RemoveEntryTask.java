package net.norvetro;

/**
 * Background delete of one key from a namespace, using the store's precompiled delete statement.
 */
final class RemoveEntryTask implements Runnable {

    private StoreNamespace namespace;
    private String key;

    RemoveEntryTask(final StoreNamespace namespace, final String key) {
        this.namespace = namespace;
        this.key = key;
    }

    /**
     * The statement is shared across tasks and rebound on each run, so deletes rely on the event
     * handler thread running them one at a time.
     */
    @Override
    public final void run() {
        namespace.store.deleteStatement.bindString(1, namespace.baseKey);
        namespace.store.deleteStatement.bindString(2, key);
        namespace.store.deleteStatement.execute();
    }

}
