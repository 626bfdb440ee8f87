/*
 * Stores a downloaded file resource once the lazy writer runs it. The response's cache policy is
 * applied first. The entry at the path is then created if absent or updated, and the replaced
 * entry's disk file is removed when its path differs.
 */
package oracle.mobile.cloud.internal.processor;

import java.io.File;
import java.util.Date;

import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.rest.Response;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;

/**
 * FileHandler's store write, done later on the lazy writer thread (lazy persistence): the entry is
 * created or updated, and a replaced cached file deleted.
 */
public class WriteFileToStoreProcessor extends AbstractProcessor {
    private final ResourceFile resourceFile;
    private final String path;
    private final Response response;
    private final Date date;
    private final FileHandler handler;

    public WriteFileToStoreProcessor(ResourceFile resourceFile, String path, Response response, Date date, FileHandler handler) {
        this.resourceFile = resourceFile;
        this.path = path;
        this.response = response;
        this.date = date;
        this.handler = handler;
    }

    public void execute() throws Exception {
        // A changed store generation means the handler's response predates the current store, so
        // nothing is written.
        if (SyncStore.isDBGenerationChanged(handler.getDBGeneration()))
            return;
        SyncStore store = SyncStoreManager.getManager().getSyncStore();
        handler.applyPolicyToResource(resourceFile, response, date);
        // The old entry is read before the update so its file path is still known afterward.
        ResourceFile last = store.readFileResource(path);
        if (last == null) {
            store.createFileResource(resourceFile);
        } else {
            store.updateFileResource(resourceFile);
            // Deleting only on a different path keeps a file the new entry reuses; old "a.bin"
            // with new "b.bin" removes a.bin.
            if (last.getFilePath() != null && !last.getFilePath().equals(resourceFile.getFilePath()))
                new File(last.getFilePath()).delete();
        }
    }
}
