package oracle.mobile.cloud.internal.processor;

import java.io.File;

import oracle.mobile.cloud.internal.storage.SyncStoreManager;

/**
 * Empties the cache: every store entry and every cached file. The store's generation moves on,
 * so responses to requests made before are discarded.
 */
public class PurgeDbProcessor extends AbstractProcessor {

    public void execute() throws Exception {
        // The store goes first, so no entry is left naming a deleted file.
        SyncStoreManager.getManager().getSyncStore().purge();
        // listFiles gives null when the folder is absent, and that is treated as empty. Failed
        // deletes are ignored.
        File[] files = new File(SyncStoreManager.getManager().getSyncFileStore().getFileCacheFolderPath()).listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            files[i].delete();
    }
}
