package oracle.mobile.cloud.internal.storage;

import java.io.File;

import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.concrete.Platform;

/**
 * The folder of cached files (downloaded files and collection data), kept under its size limit by
 * evicting the least recently synced cached files, file and store entry.
 */
public class SyncFileStore {
    private static String TAG = SyncFileStore.class.getName().substring(SyncFileStore.class.getPackage().getName().length() + 1);

    /** Most bytes the cache folder may hold. */
    public static final long MAX_CACHE_SIZE = 20L * 1024 * 1024;

    /**
     * The cache folder, ending with a separator.
     */
    public String getFileCacheFolderPath() {
        return Platform.getInstance().getAppFolderPath() + File.separator + "SyncFiles" + File.separator;
    }

    /**
     * Called after each cached file.
     */
    public void preventCacheOverLimit() {
        checkCacheSize();
    }

    public synchronized void checkCacheSize() {
        SyncStore store = SyncStoreManager.getManager().getSyncStore();
        long size = folderSize();
        while (size > MAX_CACHE_SIZE) {
            ResourceFile oldest = store.readLeastRecentlySyncedFile();
            if (oldest == null)
                return;
            File file = new File(oldest.getFilePath());
            long length = file.length();
            store.deleteFileResource(oldest.getUri());
            if (file.delete())
                size -= length;
            if (Logger.isLoggable(1))
                Logger.info(TAG, "File cache over its limit, evicted " + oldest.getUri());
        }
    }

    private long folderSize() {
        long size = 0;
        File[] files = new File(getFileCacheFolderPath()).listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            size += files[i].length();
        return size;
    }
}
