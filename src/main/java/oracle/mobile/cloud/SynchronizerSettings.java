package oracle.mobile.cloud;

import java.net.URL;

import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.UrlPolicyHelper;
import oracle.mobile.cloud.maf.SyncCacheLifeCycleListener;

/**
 * What the synchronizer is initialized with: the service (base URL without a trailing slash, app
 * id, tenant, user), where the store lives, the file cache limit, start-up purge, lazy persistence,
 * the refresh policy (1 none, 2 refresh expired items at start-up, 3 periodically, every
 * refreshInterval seconds), the lifecycle listener, and the URL policies and redirect rules held by
 * its UrlPolicyHelper.
 */
public class SynchronizerSettings {
    /**
     * Kept without a trailing slash, because URLs are built by appending "/" and a path.
     */
    private String baseURL;
    private String appId;
    private String tenantName;
    private String username;
    private String password;
    private String dbStorageFolderPath;
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    private long maxCachedFileSize = 10 * 1024 * 1024;
    private boolean purgeStorage = false;
    private boolean lazyPersistence = false;
    /**
     * 1 means no refresh.
     */
    private int refreshPolicy = 1;
    /**
     * Seconds, read with refresh policy 3.
     */
    private int refreshInterval = 0;
    private SyncCacheLifeCycleListener synchronizerCallback;
    private UrlPolicyHelper urlPolicyHelper;

    public SynchronizerSettings() {
        // Built here so getUrlPolicyHelper() never returns null. The default is a plain SyncPolicy
        // (fetch 103, eviction 301, expiration 201) until replaced.
        urlPolicyHelper = new UrlPolicyHelper(null);
        urlPolicyHelper.setDefaultPolicy(new SyncPolicy());
    }

    public String getBaseURL() {
        return baseURL;
    }

    /**
     * Also hands the URL to the UrlPolicyHelper, so the field and the helper hold the same base.
     */
    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
        urlPolicyHelper.setSyncBaseUrl(baseURL);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDbStorageFolderPath() {
        return dbStorageFolderPath;
    }

    public void setDbStorageFolderPath(String dbStorageFolderPath) {
        this.dbStorageFolderPath = dbStorageFolderPath;
    }

    /**
     * Largest file, in bytes, that is cached; a larger one is streamed.
     */
    public long getMaxCachedFileSize() {
        return maxCachedFileSize;
    }

    public void setMaxCachedFileSize(long maxCachedFileSize) {
        this.maxCachedFileSize = maxCachedFileSize;
    }

    public boolean getPurgeStorage() {
        return purgeStorage;
    }

    public void setPurgeStorage(boolean purgeStorage) {
        this.purgeStorage = purgeStorage;
    }

    public boolean isLazyPersistence() {
        return lazyPersistence;
    }

    public void setLazyPersistence(boolean lazyPersistence) {
        this.lazyPersistence = lazyPersistence;
    }

    public int getRefreshPolicy() {
        return refreshPolicy;
    }

    public void setRefreshPolicy(int refreshPolicy) {
        this.refreshPolicy = refreshPolicy;
    }

    /**
     * Seconds between periodic refreshes (refresh policy 3).
     */
    public int getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public SyncCacheLifeCycleListener getSynchronizerCallback() {
        return synchronizerCallback;
    }

    public void setSynchronizerCallback(SyncCacheLifeCycleListener synchronizerCallback) {
        this.synchronizerCallback = synchronizerCallback;
    }

    /**
     * Where the default policy, the policies by URL pattern and the redirect rules are set.
     */
    public UrlPolicyHelper getUrlPolicyHelper() {
        return urlPolicyHelper;
    }

    /**
     * Delegates to the UrlPolicyHelper, so policies set on it after construction apply too.
     */
    public SyncPolicy getSyncPolicyForUrl(URL url) {
        return urlPolicyHelper.getPolicy(url);
    }

    /**
     * The current baseURL is passed on every call, so a later setBaseURL takes effect here.
     */
    public URL getRedirectedUrl(URL url) {
        return urlPolicyHelper.getRedirectedUrl(url, baseURL);
    }
}
