package oracle.mobile.cloud.internal;

/**
 * Told by the sync store of each entry it creates, updates or deletes.
 */
public interface SyncStoreObserver {

    void onCreate(SyncResource resource);

    void onUpdate(SyncResource resource);

    /**
     * Only the URI is passed on deletion.
     */
    void onDelete(String uri);
}
