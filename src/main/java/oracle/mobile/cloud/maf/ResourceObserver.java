package oracle.mobile.cloud.maf;

import oracle.mobile.cloud.internal.SyncResource;

/**
 * Told of each resource that a synchronizer request creates, updates or deletes.
 */
public interface ResourceObserver {

    void onCreate(SyncResource resource);

    void onUpdate(SyncResource resource);

    void onDelete(String uri);
}
