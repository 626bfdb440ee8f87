/*
 * Stores a fetched object once the lazy writer runs it. The handler's cache policy is applied,
 * then the object is created or updated under its own URI.
 */
package oracle.mobile.cloud.internal.processor;

import java.util.Date;

import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.rest.Response;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;

/**
 * ObjectHandler's store write, done later on the lazy writer thread (lazy persistence).
 */
public class WriteObjectToStoreProcessor extends AbstractProcessor {
    private final ResourceObject resourceObject;
    private final String path;
    private final Class objectClass;
    private final Response response;
    private final Date date;
    private final ObjectHandler handler;

    public WriteObjectToStoreProcessor(ResourceObject resourceObject, String path, Class objectClass, Response response, Date date, ObjectHandler handler) {
        this.resourceObject = resourceObject;
        this.path = path;
        this.objectClass = objectClass;
        this.response = response;
        this.date = date;
        this.handler = handler;
    }

    public void execute() throws Exception {
        // A purge since the request discards its response.
        if (SyncStore.isDBGenerationChanged(handler.getDBGeneration()))
            return;
        SyncStore store = SyncStoreManager.getManager().getSyncStore();
        // Applied before the write, so whatever the policy sets on the object for this response
        // and date is part of what is stored.
        handler.applyPolicyToResource(resourceObject, response, date);
        // The existence check picks create or update, so the first write of a URI creates its row
        // and later ones update it.
        if (store.readResourceObject(resourceObject.getUri(), objectClass) == null)
            store.createResourceObject(resourceObject, resourceObject.getUri());
        else
            store.updateResourceObject(resourceObject, resourceObject.getUri());
    }
}
