package oracle.mobile.cloud.internal.processor;

import java.util.Date;
import java.util.List;

import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.rest.Response;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;

/**
 * CollectionHandler's store write, done later on the lazy writer thread (lazy persistence): the
 * members, then the collection, replacing what was stored; then the collection is no longer
 * pending. Members the handler left unparsed are built by getObjects() from the response data, so
 * the base URL and the deserialization flag need not be kept.
 */
public class WriteCollectionToStoreProcessor extends AbstractProcessor {
    private final ResourceCollection collection;
    private final Class objectClass;
    private final Date date;
    private final String path;
    private final Response response;
    private final CollectionHandler handler;

    public WriteCollectionToStoreProcessor(ResourceCollection collection, String baseURL, Class objectClass, Date date, String path, Response response, CollectionHandler handler, boolean needsDeserialization) {
        this.collection = collection;
        this.objectClass = objectClass;
        this.date = date;
        this.path = path;
        this.response = response;
        this.handler = handler;
    }

    public void execute() throws Exception {
        try {
            // A purge since the request discards its response. The finally block still clears the
            // pending mark.
            if (SyncStore.isDBGenerationChanged(handler.getDBGeneration()))
                return;
            SyncStore store = SyncStoreManager.getManager().getSyncStore();
            // getObjects builds the members from the response data when they were not built yet.
            List objects = collection.getObjects();
            // The old collection is kept so its cache file path can be compared after the update.
            // Its contents are cleared before the new members are written.
            ResourceCollection last = store.readResourceCollection(path, objectClass, false);
            if (last != null)
                store.clearResourceCollection(path);
            for (int i = 0; i < objects.size(); i++) {
                ResourceObject member = (ResourceObject) objects.get(i);
                // Tombstones (members marked "deleted") are not written.
                if (member.isTombstone())
                    continue;
                // The policy is applied before each write, so the stored entry carries it.
                handler.applyPolicyToResource(member, response, date);
                if (store.readResourceObject(member.getUri(), objectClass) == null)
                    store.createResourceObject(member, member.getUri(), path);
                else
                    store.updateResourceObject(member, member.getUri(), path);
            }
            handler.applyPolicyToResource(collection, response, date);
            if (last == null) {
                store.createResourceCollection(collection);
            } else {
                store.updateResourceCollection(collection);
                // Deleted only when the path changed, since the same path is the new collection's
                // own file.
                if (last.getCacheFilePath() != null && !last.getCacheFilePath().equals(collection.getCacheFilePath()))
                    CollectionHandler.deleteCachedCollectionFile(last);
            }
        } finally {
            // Runs on every exit, early return and exception included, so the path never stays
            // pending.
            CollectionHandler.removePendingCollection(path);
        }
    }
}
