package oracle.mobile.cloud.internal;

/**
 * How a request uses the cache: fetch policy (100 from cache, 101 from service, 102 from service
 * if online, 103 service on cache miss or expiry, 104 service on cache miss, 105 from cache then
 * refresh, 106 fetch with refresh), eviction policy (300 evict on expiry at start-up, 301 manual),
 * expiration policy (200 expire on restart, 201 never, 202 after expireAfter seconds), update
 * policy (400 update if online, 401 queue if offline) and whether the response is cached at all.
 */
public class SyncPolicy {
    /**
     * Defaults are fetch 103, eviction 301 (manual), expiration 201 (never), update 400, and
     * caching on.
     */
    private int fetchPolicy = 103;
    private int evictionPolicy = 301;
    private int expirationPolicy = 201;
    /**
     * Seconds, for expiration policy 202.
     */
    private int expireAfter = 0;
    private int updatePolicy = 400;
    private boolean noCache = false;

    public SyncPolicy() {
    }

    /**
     * Leaves the update policy at 400 and caching on.
     */
    public SyncPolicy(int fetchPolicy, int evictionPolicy, int expirationPolicy, int expireAfter) {
        this.fetchPolicy = fetchPolicy;
        this.evictionPolicy = evictionPolicy;
        this.expirationPolicy = expirationPolicy;
        this.expireAfter = expireAfter;
    }

    public int getFetchPolicy() {
        return fetchPolicy;
    }

    public void setFetchPolicy(int fetchPolicy) {
        this.fetchPolicy = fetchPolicy;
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

    public int getExpireAfter() {
        return expireAfter;
    }

    public void setExpireAfter(int expireAfter) {
        this.expireAfter = expireAfter;
    }

    public int getUpdatePolicy() {
        return updatePolicy;
    }

    public void setUpdatePolicy(int updatePolicy) {
        this.updatePolicy = updatePolicy;
    }

    public boolean getNoCache() {
        return noCache;
    }

    public void setNoCache(boolean noCache) {
        this.noCache = noCache;
    }

    /**
     * Carries every field, including the two this constructor does not take, so changing the copy
     * leaves this policy unchanged.
     */
    public SyncPolicy copy() {
        SyncPolicy copy = new SyncPolicy(fetchPolicy, evictionPolicy, expirationPolicy, expireAfter);
        copy.updatePolicy = updatePolicy;
        copy.noCache = noCache;
        return copy;
    }
}
