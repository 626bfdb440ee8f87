package oracle.mobile.cloud.maf;

import oracle.mobile.cloud.internal.SyncError;
import oracle.mobile.cloud.internal.SyncResource;

/**
 * Told of the cache's background work: each refreshed resource, each background update (with its
 * error, if any) and the end of a refresh of the expired entries.
 */
public interface SyncCacheLifeCycleListener {

    void onResourceRefreshed(SyncResource resource);

    void onResourceUpdatedInBackground(SyncResource resource, SyncError error);

    void onCacheRefreshCompleted();
}
