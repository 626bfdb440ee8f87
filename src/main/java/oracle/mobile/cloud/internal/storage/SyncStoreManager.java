package oracle.mobile.cloud.internal.storage;

import oracle.mobile.cloud.internal.concrete.Platform;

/**
 * Holds the process's one sync store, made by the platform on first use, and its file store.
 */
public final class SyncStoreManager {
    private static final SyncStoreManager manager = new SyncStoreManager();

    private SyncStore syncStore;
    private SyncFileStore syncFileStore;

    private SyncStoreManager() {
    }

    public static SyncStoreManager getManager() {
        return manager;
    }

    public synchronized SyncStore getSyncStore() {
        if (syncStore == null)
            syncStore = Platform.getInstance().createSyncStore();
        return syncStore;
    }

    public synchronized SyncFileStore getSyncFileStore() {
        if (syncFileStore == null)
            syncFileStore = new SyncFileStore();
        return syncFileStore;
    }
}
