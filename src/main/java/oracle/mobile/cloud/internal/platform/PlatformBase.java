/*
 * Base for platform implementations: the constructor registers the resource types and collection
 * types with StorageResourceHelper before any subclass code runs, and it turns any failure there
 * into a SyncException. The abstract methods cover the store, encoding, refresh and cache-size
 * timers, connectivity and cloud-service details. It holds applicationFolderPath, which subclasses
 * fill when needed and which setApplicationFolderPath can set directly.
 */
package oracle.mobile.cloud.internal.platform;

import java.io.InputStream;
import java.net.HttpURLConnection;

import oracle.mobile.cloud.internal.ConfigFileHelper;
import oracle.mobile.cloud.internal.SyncException;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.storage.ResourceContainer;
import oracle.mobile.cloud.internal.storage.StorageResourceHelper;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.maf.SyncCacheLifeCycleListener;

public abstract class PlatformBase 
{
    /**
     * Class name without its package, giving "PlatformBase".
     */
    private String TAG = PlatformBase.class.getName().substring(
                            PlatformBase.class.getPackage().getName().length() + 1);

    /**
     * Null until setApplicationFolderPath runs or a subclass loads it.
     */
    protected String applicationFolderPath;
    protected PlatformBase() 
    {
        try 
        {
            if(Logger.isLoggable(1))
                Logger.info(TAG,"PlatformBase c`tor");
                // Runs during every subclass construction, before the subclass's own fields are
                // initialized.
                StorageResourceHelper.init(
                    ResourceContainer.getResourceTypes(),
                    ResourceContainer.getResourceCollectionTypes());
        } catch (Exception e)
        {
            e.printStackTrace();
            if (Logger.isLoggable(2)) 
            {
                 Logger.error(TAG,"Error in PlatformBase initilization");
            }           
            // The stack trace is printed and an error is logged before rethrowing, so the instance
            // is never created.
            throw new SyncException("Error in PlatformBase einitilization");
        }
    }

    public abstract  String getFileEncryptedKey();
    
    protected abstract String generateRandomString();
    
    /** 
     * Provide SyncStore on the platform 
     * 
     */
    public abstract SyncStore createSyncStore();

    public void setApplicationFolderPath(String path)
    {
        this.applicationFolderPath = path;
    }
    
    
    public abstract void setFixedLengthStreamingMode(
            HttpURLConnection httpConnection, int streamLen);

    public abstract String base64EncodeToString(byte[] data);

    protected abstract String loadApplicationFolderPath();

    public abstract String getUniqueId();

    /**
     * Starts a repeating refresh that reports progress to listener; implementations wait
     * milliSeconds before each run.
     */
    public abstract void startRefreshTimer(long milliSeconds,
            SyncCacheLifeCycleListener listener);

    public abstract void stopRefreshTimer();

    public abstract String getAppFolderPath();

    public abstract boolean isDeviceOffline();

    public abstract boolean isInMCSMode();

    public abstract String getOAuthToken();

    public abstract String getMBEName();

    public abstract String getMBEVersion();

    public abstract String getMBEID();

    /**
     * firstTimeDelay applies to the first cache-size check, and milliSeconds to the ones after it.
     */
    public abstract void startCountCacheSizeTimer(long firstTimeDelay, long milliSeconds);

    public abstract void stopCountCacheSizeTimer();
    
    /**
     * The default returns no helper; a subclass overrides it to parse the config stream.
     */
    public ConfigFileHelper loadXML(InputStream fStream, String configFileName) 
    { 
        return null;
    }
}
