package oracle.mobile.cloud.internal;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of every cached resource: its URI, ETag, sync times, policies and response headers. The
 * read-only flag marks a resource as the store's copy; cloneForWrite gives one to change.
 */
public abstract class SyncResource {
    private String uri;
    private String eTag;
    private Date lastSyncTime;
    private Date nextExpiryAt;
    private int expireAfter;
    private int evictionPolicy;
    private int expirationPolicy;
    /**
     * Never null, because setHeaders turns null into an empty map.
     */
    private Map headers = new HashMap();
    /**
     * False for a new resource; it marks the store's copy only once set.
     */
    private boolean readonly = false;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public Date getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(Date lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public Date getNextExpiryAt() {
        return nextExpiryAt;
    }

    public void setNextExpiryAt(Date nextExpiryAt) {
        this.nextExpiryAt = nextExpiryAt;
    }

    /**
     * Seconds after the last sync at which the resource expires; 0 when the server fixed the expiry.
     */
    public int getExpireAfter() {
        return expireAfter;
    }

    public void setExpireAfter(int expireAfter) {
        this.expireAfter = expireAfter;
    }

    public int getEvictionPolicy() {
        return evictionPolicy;
    }

    public void setEvictionPolicy(int evictionPolicy) {
        this.evictionPolicy = evictionPolicy;
    }

    public int getExpirationPolicy() {
        return expirationPolicy;
    }

    public void setExpirationPolicy(int expirationPolicy) {
        this.expirationPolicy = expirationPolicy;
    }

    /**
     * The response headers kept with the resource; never null.
     */
    public Map getHeaders() {
        return headers;
    }

    public void setHeaders(Map headers) {
        // The given map is kept, not copied, so later changes to it show here.
        this.headers = headers == null ? new HashMap() : headers;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    /**
     * Copies the metadata of this resource to another one (used by the clones).
     */
    public void copyTo(SyncResource target) {
        // The read-only flag is not copied, so a clone starts writable. The Date objects are
        // shared.
        target.uri = uri;
        target.eTag = eTag;
        target.lastSyncTime = lastSyncTime;
        target.nextExpiryAt = nextExpiryAt;
        target.expireAfter = expireAfter;
        target.evictionPolicy = evictionPolicy;
        target.expirationPolicy = expirationPolicy;
        // The headers are copied, so the target's map can change on its own.
        target.headers = new HashMap(headers);
    }

    /**
     * Get input stream for the resource content.
     */
    public abstract InputStream getDataStream() throws Exception;
}
