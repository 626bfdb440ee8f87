/*
 * Removes the store rows and any cached disk file of one target fixed at construction, running on
 * the lazy writer thread through enqueue. Every target comes down to evictUri with a kind. The
 * typed constructors name the kind directly, a bare URI asks the store which kind it holds, and
 * the no-argument form walks the store's expired collections, objects and files.
 */
package oracle.mobile.cloud.internal.processor;

import java.io.File;

import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;

/**
 * Removes resources from the cache: an object, a collection with its members and cache file, a
 * file with its data, whatever is cached under a URI, or, built with nothing, every expired entry.
 */
public class EvictionProcessor extends AbstractProcessor {
    /**
     * The class name with its package prefix and dot cut off, here "EvictionProcessor".
     */
    private static String TAG = EvictionProcessor.class.getName().substring(EvictionProcessor.class.getPackage().getName().length() + 1);

    private ResourceObject object;
    private ResourceCollection collection;
    private ResourceFile file;
    private String uri;
    private boolean allExpired = false;

    public EvictionProcessor(ResourceObject object) {
        this.object = object;
    }

    public EvictionProcessor(ResourceCollection collection) {
        this.collection = collection;
    }

    public EvictionProcessor(ResourceFile file) {
        this.file = file;
    }

    public EvictionProcessor(String uri) {
        this.uri = uri;
    }

    public EvictionProcessor() {
        this.allExpired = true;
    }

    public void execute() throws Exception {
        // Each constructor sets one target, and the chain checks object, collection, file, URI,
        // then the expired flag, so only one branch runs.
        if (object != null)
            evictUri(object.getUri(), ResourceKind.ResourceKindObject);
        else if (collection != null)
            evictUri(collection.getUri(), ResourceKind.ResourceKindCollection);
        else if (file != null)
            evictUri(file.getUri(), ResourceKind.ResourceKindFile);
        else if (uri != null)
            evictUri(uri, getStore().getCachedResourceKind(uri));
        else if (allExpired) {
            // Each expired list is loaded just before its own evictions, in the order collections,
            // objects, files.
            evictItems(getStore().loadExpiredCollections(Long.MIN_VALUE, Integer.MAX_VALUE), ResourceKind.ResourceKindCollection);
            evictItems(getStore().loadExpiredObjects(Long.MIN_VALUE, Integer.MAX_VALUE), ResourceKind.ResourceKindObject);
            evictItems(getStore().loadExpiredFiles(Long.MIN_VALUE, Integer.MAX_VALUE), ResourceKind.ResourceKindFile);
        }
    }

    private static SyncStore getStore() {
        return SyncStoreManager.getManager().getSyncStore();
    }

    private void evictItems(SyncStore.ExpiredItem[] items, int kind) throws Exception {
        for (int i = 0; i < items.length; i++)
            evictUri(items[i].getUri(), kind);
    }

    /**
     * Removes the store's entry for the URI, read back from the store so that the files it names
     * are the ones deleted.
     */
    private void evictUri(String uri, int kind) throws Exception {
        if (Logger.isLoggable(0))
            Logger.debug(TAG, "Evicting " + uri);
        // Any other kind removes nothing, such as ResourceKindUnknown for a URI the store does not
        // hold.
        if (kind == ResourceKind.ResourceKindObject) {
            getStore().deleteResourceObject(uri);
        } else if (kind == ResourceKind.ResourceKindCollection) {
            // Read before the rows go, because the collection's cache file path is only known from
            // the stored entry.
            ResourceCollection cached = getStore().readResourceCollection(uri, null, false);
            getStore().clearResourceCollection(uri);
            getStore().deleteResourceCollection(uri);
            CollectionHandler.deleteCachedCollectionFile(cached);
        } else if (kind == ResourceKind.ResourceKindFile) {
            ResourceFile cached = getStore().readFileResource(uri);
            getStore().deleteFileResource(uri);
            // A null read means no entry existed; then only the delete call runs and no disk file
            // is touched.
            if (cached != null && cached.getFilePath() != null)
                new File(cached.getFilePath()).delete();
        }
    }
}
