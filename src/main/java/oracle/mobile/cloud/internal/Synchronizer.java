/*
 * Declares the contract for a caching synchronizer: settings and credentials, asynchronous reads
 * and writes of JSON objects, typed objects, collections, files and raw API resources, offline
 * queue inspection, cache eviction, hit and miss counters, and observer registration. Each request
 * method returns void and hands its outcome to a SynchronizerRequestCallback, whose onSuccess and
 * onError overloads all default to empty bodies, so callers override only the ones they need.
 */
package oracle.mobile.cloud.internal;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

import oracle.mobile.cloud.SynchronizerSettings;
import oracle.mobile.cloud.maf.ResourceObserver;

public interface Synchronizer {

    /**
     * Takes the same SynchronizerSettings type that getSettings exposes; no other method here
     * carries settings of its own.
     */
    void initialize(SynchronizerSettings settings);

    void setCredentials(String realm, String username, String password);

    void clearCredentials();

    void clearCacheForUser(String userId);

    // Asynchronous storage access
    void getJsonObject(String resourceUrl, SyncPolicy cachePolicy, SynchronizerRequestCallback callback);
    void getObject(Class resourceClass, String resourceUrl, SyncPolicy cachePolicy, SynchronizerRequestCallback callback);


    void getCollectionOfJsonObjects(String resourceUrl, SyncPolicy cachePolicy, SynchronizerRequestCallback callback);
    void getCollectionOfObjects(Class resourceClass, String resourceUrl, SyncPolicy cachePolicy, SynchronizerRequestCallback callback);
    void getCollectionOfObjects(Class collectionClass, Class resourceClass, String resourceUrl, SyncPolicy cachePolicy, SynchronizerRequestCallback callback);

    void getFile(String resourceUrl, SyncPolicy cachePolicy, SynchronizerRequestCallback callback);
    /**
     * A ResourceFile built around a path rather than a stream serves its data by first trying
     * SyncFileEncryption.decryptFile on that path and falling back to opening the plain file.
     */
    void getFile(String resourceUrl, SyncPolicy cachePolicy, SynchronizerRequestCallback callback, String tempFilePath);

    void postObject(ResourceObject object, String parentCollectionUrl, SyncPolicy cachePolicy, SynchronizerRequestCallback callback);

    void putObject(ResourceObject object, SyncPolicy cachePolicy, SynchronizerRequestCallback callback);

    void deleteObject(ResourceObject object, SyncPolicy cachePolicy, SynchronizerRequestCallback callback);

    /**
     * The five-argument overload adds a discoverable flag; this four-argument form leaves that
     * choice to the implementation.
     */
    void getResource(String apiName, Map requestHeaders, SyncPolicy cachePolicy, SynchronizerRequestCallback callback);
    void getResource(String apiName, Map requestHeaders, SyncPolicy cachePolicy, boolean discoverable, SynchronizerRequestCallback callback);

    /**
     * The body-carrying verbs can take their content from the callback's onPopulateBodyStream,
     * whose default only closes the stream and so writes nothing unless overridden.
     */
    void putResource(String apiName, Map requestHeaders, SyncPolicy cachePolicy, SynchronizerRequestCallback callback);
    void postResource(String apiName, Map requestHeaders, SyncPolicy cachePolicy, SynchronizerRequestCallback callback);
    void patchResource(String apiName, Map requestHeaders, SyncPolicy cachePolicy, SynchronizerRequestCallback callback);
    void deleteResource(String apiName, Map requestHeaders, SyncPolicy cachePolicy, SynchronizerRequestCallback callback);


    // Offline operation status
    boolean isOffline();
    List queuedOfflineOperations();
    void cancelOfflineOperation(OfflineOperation offlineOperation);

    // purge (evict immediately)
    void evictObject(ResourceObject object) throws Exception;
    void evictCollection(ResourceCollection collection);
    void evictFile(ResourceFile file);
    void evictResource(String relativeUrl);

    void purge();

    void evictAllExpiredResources();

    // hit and miss statistics
    int getCacheHitCount();
    int getCacheMissCount();


    // register to receive asynchronous callbacks on storage
    void registerResourceObserver(ResourceObserver observer);
    void unregisterResourceObserver(ResourceObserver observer);

    // register to receive asynchronous callbacks on storage changes
    void registerStoreObserver(SyncStoreObserver observer);
    void unregisterStoreObserver(SyncStoreObserver observer);

    // sync status
    Date getLastSyncTime(String resourceUrl);

    // rules and policies
    SyncPolicy getSyncPolicyForUrl(URL url);


    SynchronizerSettings getSettings();
}
