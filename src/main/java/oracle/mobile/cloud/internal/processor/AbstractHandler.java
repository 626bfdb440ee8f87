package oracle.mobile.cloud.internal.processor;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.mobile.cloud.internal.JsonResourceObject;
import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.auth.Identity;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.rest.Response;
import oracle.mobile.cloud.internal.rest.RestMethodResult;
import oracle.mobile.cloud.internal.rest.RestWorker;
import oracle.mobile.cloud.internal.storage.StorageResourceHelper;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;
import oracle.mobile.cloud.internal.utils.LinkParser;

/**
 * Common base class for handling various request types.
 */
public abstract class AbstractHandler {
    /**
     * The tag is the class name with its package prefix and dot removed.
     */
    private static String TAG = AbstractHandler.class.getName().substring(
            AbstractHandler.class.getPackage().getName().length() + 1);

    private Identity identity;
    private String path;
    private SyncPolicy policy;

    private boolean loadedCachedResource = false;
    private SyncResource _cachedResource;

    private int dbGeneration;
    private int method;

    /**
     * This stays unknown until setResourceFormat is called. The constants are plain ints rather
     * than an enum.
     */
    private int resourceFormat = ResourceFormat_Unknown;

    public static int ResourceFormat_SyncService = 1;
    public static int ResourceFormat_ADFbc = 2;
    public static int ResourceFormat_MCS = 3;
    public static int ResourceFormat_Unknown = 4;

    /**
     * Gets the format of the resource - sync service, ADF BC, MCS or unknown.
     */
    public int getResourceFormat() {
        return resourceFormat;
    }

    /**
     * Sets the format of the resource - sync service, ADF BC, MCS or unknown.
     */
    public void setResourceFormat(int format) {
        this.resourceFormat = format;
    }

    /**
     * Creates a new instance of the handler.
     * 
     * @param identity The identity associated with the request or null
     * @param uri The URI associated with the request
     * @param policy The sync policy associated with the request.
     * @param method The uniform rest method associated with accessing the
     *  resource being handled. 
     */
    public AbstractHandler(Identity identity, String uri, SyncPolicy policy, int method) {
        this.identity = identity;
        this.policy = policy;
        this.path = uri;
        this.method = method;
    }

    /**
     * Returns the identity associated with the request.
     * 
     * @return Identity
     */
    protected Identity getIdentity() {
        return this.identity;
    }

    /**
     * Returns the URI associated with the request.
     * 
     * @return Resource URI
     */
    protected String getPath() {
        return this.path;
    }

    /**
     * Returns the sync policy associated with the request.
     * 
     * @return SyncPolicy instance
     */
    protected SyncPolicy getPolicy() {
        return this.policy;
    }

    /**
     * Determines if the cached copy of the resource has expired.
     * 
     * @param nextExpiryAt
     * @return true if the resource has expired
     */
    protected boolean hasExpired(Date nextExpiryAt) {
        Date now = new Date();
        // The expiry instant itself counts as expired. A null date never expires.
        if (nextExpiryAt != null && now.compareTo(nextExpiryAt) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Updates the cached representation of the meta data associated with the
     * resource based upon the associated sync policy
     * 
     * @param resource
     * @param date Date to use in calculating when to expire the resource
     */
    private void updateResourceMetaData(SyncResource resource, Date date) throws Exception {
        // The resource is unlocked for writing only for the span of this method and is always
        // locked again at the end. If a setter throws, it stays writable.
        StorageResourceHelper.setReadonly(resource, false);

        resource.setLastSyncTime(date);
        resource.setEvictionPolicy(this.policy.getEvictionPolicy());
        resource.setExpirationPolicy(this.policy.getExpirationPolicy());

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Only policy 202 counts a relative expiry, as expireAfter seconds from the given date.
        // For example, a date of 12:00:00 with 300 gives 12:05:00. Policies 200 and 201 push the
        // expiry 100 years out. Any other value leaves nextExpiryAt unchanged.
        if (this.policy.getExpirationPolicy() == 202) {
            cal.add(Calendar.SECOND, this.policy.getExpireAfter());
            resource.setNextExpiryAt(cal.getTime());

            resource.setExpireAfter(this.policy.getExpireAfter()); // ORIGINAL
                                                                   // EXPIRE
                                                                   // AFTER
        } else if (this.policy.getExpirationPolicy() == 200) {
            //
            // Expire after 100 years, an approximate way of not expiring
            cal.add(Calendar.YEAR, 100);
            resource.setNextExpiryAt(cal.getTime());
        } else if (this.policy.getExpirationPolicy() == 201) {
            //
            // Expire after 100 years, an approximate way of not expiring
            cal.add(Calendar.YEAR, 100);
            resource.setNextExpiryAt(cal.getTime());
        }

        StorageResourceHelper.setReadonly(resource, true);
    }

    /**
     * Update meta data for a resource based upon a response and date.
     * 
     * @param resource
     * @param response
     * @param date
     * @throws Exception
     */
    protected void applyPolicyToResource(SyncResource resource, Response response, Date date)
            throws Exception {
        // This must run first, because the headers read below replace the expiry and eviction that
        // it computes from the policy.
        updateResourceMetaData(resource, date);

        // updateResourceMetaData leaves the resource read-only, so it is reopened before the
        // header overrides are written.
        StorageResourceHelper.setReadonly(resource, false);

        // The pattern uses five "y" letters. SimpleDateFormat is not thread-safe, so a new one is
        // built on each call and never shared.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyyy HH:mm:ss z",
                Locale.US);

        // 1. Look for a server response to expire the resource at a specific
        // time. Several header names and spellings are checked, first in the
        // response and then in the resource's stored headers.
        Date expire = null;

        // The name match is case-insensitive, so each later lookup that differs only in case finds
        // the same header as an earlier one. The response is always checked before the resource's
        // stored headers.
        String expiresAtValue = getHeaderValue(response, "X-Sync-Expires-At");

        if (expiresAtValue == null) {
            expiresAtValue = getHeaderValue(resource.getHeaders(), "X-Sync-Expires-At");
        }

        if (expiresAtValue == null) {
            expiresAtValue = getHeaderValue(response, "Oracle-Mobile-Sync-Expires");

            if (expiresAtValue == null) {
                expiresAtValue = getHeaderValue(resource.getHeaders(), "Oracle-Mobile-Sync-Expires");
                if (expiresAtValue == null) {
                    expiresAtValue = getHeaderValue(response, "Oracle-Mobile-SYNC-EXPIRES");
                    if (expiresAtValue == null) {
                        expiresAtValue = getHeaderValue(resource.getHeaders(),
                                "Oracle-Mobile-SYNC-EXPIRES");
                    }
                }
            }
        }

        if (expiresAtValue != null) {
            try {
                // If parsing fails, the error is logged and the expiry falls back to the policy
                // value. The exception is never rethrown.
                expire = dateFormat.parse(expiresAtValue);
            } catch (ParseException pe) {
                if (Logger.isLoggable(2))
                    Logger.error(TAG, "Exception parsing X-Sync-Expires-At header: "
                            + expiresAtValue, pe);
            }
        }

        // 2. Look for server instructions to force eviction
        Date evictAt = null;
        String evictAtValue = getHeaderValue(response, "X-Sync-Evict-At");
        if (evictAtValue == null) {
            evictAtValue = getHeaderValue(resource.getHeaders(), "X-Sync-Evict-At");
        }

        // Fallback header name for the eviction date.
        if (evictAtValue == null) {
            evictAtValue = getHeaderValue(response, "Oracle-Mobile-Sync-Evict");
            if (evictAtValue == null) {
                evictAtValue = getHeaderValue(resource.getHeaders(), "Oracle-Mobile-Sync-Evict");
            }
        }

        if (evictAtValue != null) {
            try {
                evictAt = dateFormat.parse(evictAtValue);
            } catch (ParseException pe) {
                if (Logger.isLoggable(2))
                    Logger.error(TAG, "Exception parsing X-Sync-Evict-At header: " + evictAtValue,
                            pe);
            }
        }

        // Configure the date at which the resource should expire.
        if (expire != null && evictAt != null && evictAt.before(expire)) {
            expire = evictAt;
        } else if (expire == null && evictAt != null) {
            expire = evictAt;
        }

        //
        // Apply server-directed expiry - this overrides the expiry computed
        // from the sync policy
        //
        if (expire != null) {
            if (Logger.isLoggable(1))
                Logger.info(TAG, "Server overrode expiration policy, expiring at: " + expire);

            resource.setNextExpiryAt(expire);
            // A zero expireAfter marks the expiry as fixed by the server rather than counted from
            // the policy's seconds.
            resource.setExpireAfter(0);
        }

        //
        // Apply server-directed eviction
        //
        if (evictAt != null) {
            if (Logger.isLoggable(1))
                Logger.info(TAG, "Server overrode eviction policy");

            // Any parsable eviction header switches the eviction policy to 300, whatever the sync
            // policy said.
            resource.setEvictionPolicy(300);
        }

        StorageResourceHelper.setReadonly(resource, true);
    }

    /**
     * Gets the file storage path for a given content type.
     * 
     * @param contentType
     * @return Internal file path
     */
    public String getFileStoragePath(String contentType) {
        // The base class has no file storage and always returns null.
        return null;
    }

    /**
     * Determines if the request can be satisfied from cache.
     * 
     * @return if the request cannot be handled locally, returns null.
     * @throws Exception
     */
    public RestMethodResult serviceFromCache() throws Exception {
        int fetchPolicy = this.policy.getFetchPolicy();
        SyncResource cachedResource = null;

        if (fetchPolicy == 100
                || fetchPolicy == 104
                || fetchPolicy == 103
                || ((fetchPolicy == 102) && RestWorker.getWorker()
                        .getIsOffline())) {
            cachedResource = getCachedResource(true);
        }

        // Policy 100 and offline 102 return HTTP 200 even when cachedResource is null, so callers
        // may get an OK result with no resource. Policy 104 needs any cached copy and policy 103
        // needs one that has not expired. Every other case returns null so the request goes to the
        // network.
        if (fetchPolicy == 100
                || (fetchPolicy == 104 && cachedResource != null)
                || (fetchPolicy == 103 && cachedResource != null && !hasExpired(cachedResource
                        .getNextExpiryAt()))
                || ((fetchPolicy == 102) && RestWorker.getWorker()
                        .getIsOffline())) {
            if (cachedResource != null) {
                // If we're returning data from cache, make sure to update the
                // time when it was
                // last hit and the cache hit count
                SynchronizerWorkerManager.getManager().getSynchronizerWorker()
                        .incrementCacheHitCount(getPath());
                // Re-applying the policy from the current time also moves nextExpiryAt forward.
                // Under policy 202 with expireAfter 60, a hit at 12:00:30 pushes the expiry to
                // 12:01:30.
                updateResourceMetaData(cachedResource, new Date());
            }
            return new RestMethodResult(HttpURLConnection.HTTP_OK, cachedResource);
        }

        return null;
    }

    /**
     * Gets the cached representation of the resource.
     * 
     * @return cached representation of the resource.
     */
    public SyncResource getCachedResource() throws Exception {
        return getCachedResource(false);
    }

    /**
     * Gets the cached representation of the resource.
     * 
     * @param refresh
     * @return cached representation of the resource.
     * @throws Exception
     */
    private SyncResource getCachedResource(boolean refresh) throws Exception {
        // After the first load the result is memoized, even when it is null, until a refresh is
        // requested.
        if (refresh || !this.loadedCachedResource) {
            this._cachedResource = loadCachedResource();
            this.loadedCachedResource = true;
        }
        return this._cachedResource;
    }

    /**
     * Updates the cached representation of the resource.
     * 
     * @param resource
     * @throws Exception
     */
    protected abstract void updateCachedMetaData(SyncResource resource) throws Exception;

    /**
     * Loads the cached representation of the resource.
     * 
     * @return cached representation of the resource.
     * @throws Exception
     */
    protected abstract SyncResource loadCachedResource() throws Exception;

    /**
     * Sets the resource database generation ID to use for database synchronization.
     * 
     * @param gen Generation ID
     */
    public void setDbGeneration(int gen) {
        this.dbGeneration = gen;
    }

    /**
     * Gets the resource database generation ID.
     * 
     * @return int generation ID
     */
    public int getDBGeneration() {
        return this.dbGeneration;
    }

    /**
     * Returns the method used to access the resource
     * 
     * @return int method
     */
    protected int getMethod() {
        return method;
    }

    /**
     * Obtains the value for a header in a response stream.
     * 
     * @param response
     * @param name
     * @return header value
     */
    protected String getHeaderValue(Response response, String name) {
        // The loop only reads each header's value. It assumes every non-String value is a
        // non-empty List, and the lookup is done by the Map overload below.
        Map map = response.getHeaders();
        for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
            String key = (String) iter.next();
            if (map.get(key) instanceof String) {
                String value = (String) map.get(key);
            } else {
                String value = (String) ((List) map.get(key)).get(0);
            }
        }

        return getHeaderValue(response.getHeaders(), name);
    }

    /**
     * Obtains the value for a header.
     * 
     * @param headers
     * @param name
     * @return header values
     */
    protected String getHeaderValue(Map headers, String name) {
        // Null keys are skipped. HttpURLConnection maps the status line under a null key.
        for (Iterator iter = headers.keySet().iterator(); iter.hasNext();) {
            String key = (String) iter.next();
            if (key != null) {
                if (key.compareToIgnoreCase(name) == 0) {
                    // Values may be plain Strings or Lists. From a List only the first entry is
                    // returned.
                    if (headers.get(key) instanceof String) {
                        String ret = (String) headers.get(key);
                        Logger.debug(TAG, "Header value is " + ret);
                        return ret;
                    }
                    List<String> value = ((List<String>) headers.get(key));
                    return value.get(0);
                }
            }
        }
        return null;
    }

    /**
     * Parses the rest response and constructs the SyncResource instance.
     * 
     * @param response
     * @return SyncResource instance
     * @throws Exception
     */
    public abstract SyncResource parseResponse(Response response) throws Exception;

    /**
     * Processes the response from the request.
     * 
     * @param methodResult
     * @param response
     * @throws Exception
     */
    public void processResponse(RestMethodResult methodResult, Response response) throws Exception {
        // Give subclasses a hook to handle the completed request
        onRequestComplete(methodResult, response);

        /* Start sync services */
        String linkHeader = getHeaderValue(response, "Link");
        // If the response has no Link header, the Link header stored with the result's resource is
        // used instead.
        if (linkHeader == null) {
            SyncResource theResource = methodResult.getResource();
            if (theResource != null) {
                linkHeader = getHeaderValue(theResource.getHeaders(),
                        "Link");
            }
        }
        if (linkHeader == null) {
            // This document didn't cause anything to be invalidated
            return;
        }

        LinkParser linkParser = new LinkParser(linkHeader);
        // Every URI named in the Link header as invalidated is expired in the store right away.
        // URIs that the store does not hold, or holds as an unknown kind, are skipped.
        List<String> invalidatedUris = linkParser.extractInvalidatedUris();
        for (int i = 0; i < invalidatedUris.size(); i++) {
            final String invalidatedUri = invalidatedUris.get(i);

            int resourceKind = SyncStoreManager.getManager().getSyncStore()
                    .getCachedResourceKind(invalidatedUri);

            if (resourceKind == ResourceKind.ResourceKindObject) {
                ResourceObject ro = SyncStoreManager
                        .getManager()
                        .getSyncStore()
                        .readResourceObject(invalidatedUri,
                                JsonResourceObject.class);
                if (ro != null) {
                    if (Logger.isLoggable(1))
                        Logger.info(TAG, "Server forced expiry of ResourceObject with Uri "
                                + invalidatedUri);
                    // Store copies are changed only through a writable clone, which is then
                    // written back under its own URI.
                    ro = ro.cloneForWrite();
                    // Each kind is given expiration policy 202, an expiry of now and an
                    // expireAfter of zero, so the next fetch under policy 103 treats it as stale.
                    ro.setExpirationPolicy(202);
                    ro.setNextExpiryAt(new Date());
                    ro.setExpireAfter(0);
                    SyncStoreManager.getManager().getSyncStore().updateResourceObject(ro, ro.getUri());
                }
            } else if (resourceKind == ResourceKind.ResourceKindCollection) {
                ResourceCollection col = SyncStoreManager
                        .getManager()
                        .getSyncStore()
                        .readResourceCollection(invalidatedUri,
                                JsonResourceObject.class, false);
                if (col != null) {
                    if (Logger.isLoggable(1))
                        Logger.info(TAG, "Server forced expiry of ResourceCollection with Uri "
                                + invalidatedUri);
                    col = col.cloneForWrite();
                    col.setExpirationPolicy(202);
                    col.setNextExpiryAt(new Date());
                    col.setExpireAfter(0);
                    SyncStoreManager.getManager().getSyncStore().updateResourceCollection(col);
                }
            } else if (resourceKind == ResourceKind.ResourceKindFile) {
                ResourceFile rf = SyncStoreManager.getManager().getSyncStore()
                        .readFileResource(invalidatedUri);
                if (rf != null) {
                    if (Logger.isLoggable(1))
                        Logger.info(TAG, "Server forced expiry of FileResource with Uri "
                                + invalidatedUri);
                    rf = rf.cloneForWrite();
                    rf.setExpirationPolicy(202);
                    rf.setNextExpiryAt(new Date());
                    rf.setExpireAfter(0);
                    SyncStoreManager.getManager().getSyncStore().updateFileResource(rf);
                }
            }
        }
        /* end sync services */

    }

    /**
     * Hook for subclasses to handle the completed request; called from
     * processResponse.
     * 
     * @param methodResult
     * @param httpResponse
     * @throws Exception
     */
    protected abstract void onRequestComplete(RestMethodResult methodResult,
            final Response httpResponse) throws Exception;
}
