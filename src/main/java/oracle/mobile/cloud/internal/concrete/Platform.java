/*
 * Supplies the platform services that the sync layer asks of its base class on this runtime: a
 * JDBC-backed store, the app folder from the framework's directory root, key-chain passwords,
 * Base64 encoding, offline checks through the device manager, and XML config parsing. One lazily
 * created instance shares a single Timer between two chains of one-shot tasks. The refresh chain
 * schedules its next run only when the wrapped listener reports that the cache refresh completed.
 * The cache-size chain reschedules itself after each check. Start methods cancel their chain's
 * pending task before scheduling, stop methods cancel it and clear the field so the chain ends,
 * and the cloud-service queries report no mode and return null.
 */
package oracle.mobile.cloud.internal.concrete;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.api.GeneratedPassword;
import oracle.adfmf.util.XmlAnyDefinition;
import oracle.mobile.cloud.internal.ConfigFileHelper;
import oracle.mobile.cloud.internal.SyncError;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.platform.PlatformBase;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;
import oracle.mobile.cloud.maf.SyncCacheLifeCycleListener;

import java.util.Base64;

public final class Platform extends PlatformBase
{
    
    /**
     * Strips the package name and the dot from the class name, so the tag is "Platform".
     */
    private static final String TAG = Platform.class.getName().substring(
            Platform.class.getPackage().getName().length() + 1);
    
    /**
     * Not cryptographic; only getUniqueId draws from it.
     */
    Random random = new Random();
    /**
     * java.util.Timer runs all its tasks on one background thread, so a slow refresh or size check
     * delays the other chain's next task.
     */
    Timer timer = new Timer();
    /**
     * Holds the pending refresh task; null means the refresh chain is stopped, which the
     * completion callback checks before it reschedules.
     */
    TimerTask timerTask;
    TimerTask checkCacheSizeTimerTask;
    /**
     * Delay in milliseconds from one completed refresh to the next run, set by startRefreshTimer.
     */
    long timeInterval; 
    long checkCacheSizeTimeInterval;
    SyncCacheLifeCycleListener refreshCallback;
    /**
     * The listener handed to the worker: it forwards events to refreshCallback and drives the
     * rescheduling.
     */
    SyncCacheLifeCycleListener wrapRefreshCallback;

    private Platform() 
    {
    }

    public static Platform getInstance() 
    {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and the JVM's class
     * initialization makes that creation happen once even across threads; if the base constructor
     * throws, that first access fails.
     */
    private static class SingletonHolder 
    {
        public static final Platform INSTANCE = new Platform();
    }

    @Override
    public SyncStore createSyncStore() 
    {
        if (Logger.isLoggable(0))
            Logger.debug(TAG,"Create SyncStroe ADFM");        
        return new JDBCSyncStore();
    }

    /**
     * The first call for an alias with no password stores a random one, so later calls return the
     * same password.
     */
    public char[] getGeneratedPassword(String keyAlias)
    {
        // Store a random password for the alias when none exists yet
        if (GeneratedPassword.getPassword(keyAlias) == null)
            GeneratedPassword.setPassword(keyAlias, generateRandomString());
        return GeneratedPassword.getPassword(keyAlias);
    }

    /**
     * Intentionally a no-op, so connections keep their default streaming mode here.
     */
    public void setFixedLengthStreamingMode(HttpURLConnection httpConnection, int contentLength) 
    {
       // Nothing to do on this platform
    }

    public String base64EncodeToString(byte[] data)
    {
        // Standard Base64 alphabet with padding and no line breaks.
        return Base64.getEncoder().encodeToString(data);
    }
    
    @Override
    protected String loadApplicationFolderPath() 
    {
        if(Logger.isLoggable(0))
        {
            Logger.debug(TAG,"Set the local folder path");
        } 
        return AdfmfJavaUtilities
                .getDirectoryPathRoot(1);
    }

    public String getUniqueId() {
        // Decimal text of a random long, so the id may start with a minus sign.
        return String.valueOf(random.nextLong());
    }

    @Override
    public void startRefreshTimer(long milliSeconds, final SyncCacheLifeCycleListener callback)
    {
        // Cancels a pending run from an earlier call; the new interval and listener replace the
        // old ones.
        if (timerTask != null)
            timerTask.cancel();
        timeInterval = milliSeconds;
        this.refreshCallback = callback;
        // Each method reads refreshCallback at event time and catches its exceptions, so a failing
        // listener is only logged and does not stop the rescheduling below.
        wrapRefreshCallback = new SyncCacheLifeCycleListener(){
            @Override
            public void onResourceRefreshed(SyncResource resource)
            {
                if(refreshCallback != null)
                {
                    try 
                    {
                        refreshCallback.onResourceRefreshed(resource);
                    }
                    catch (Exception e) 
                    {
                        if (Logger.isLoggable(2)) 
                        {
                            Logger.error("startRefreshTimer","Exception invoking SynchronizerCallback!",e);
                        }   
                    } 
                }
            }

            @Override
            public void onResourceUpdatedInBackground(SyncResource resource, SyncError error)
            {
                Logger.info("AFDM","onResourceUpdatedInBackground===send");
                if(refreshCallback != null)
                {
                    try 
                    {
                        refreshCallback.onResourceUpdatedInBackground(resource, error);
                    }
                    catch (Exception e) 
                    {
                        if (Logger.isLoggable(2)) 
                        {
                            Logger.error("startRefreshTimer","Exception invoking SynchronizerCallback!",e);
                        }   
                    } 
                }
                Logger.info("AFDM","schedule===" + timer + "|" + timerTask + "|" + timeInterval);
            }

            @Override
            public void onCacheRefreshCompleted()
            {
                Logger.info("AFDM","onRefreshCompleted===send");
                if(refreshCallback != null)
                {
                    try 
                    {                        
                        refreshCallback.onCacheRefreshCompleted();
                    }
                    catch (Exception e) 
                    {
                        if (Logger.isLoggable(2)) 
                        {
                            Logger.error("startRefreshTimer","Exception invoking SynchronizerCallback!",e);
                        }   
                    } 
                }
                Logger.info("AFDM","schedule===" + timer + "|" + timerTask + "|" + timeInterval);
                // Rescheduling on completion measures the interval from the end of each refresh:
                // with 60000 ms, a run at 60 s that finishes at 65 s fires next at 125 s. A null
                // timerTask means stopRefreshTimer ran, so the chain ends.
                if(timerTask != null)
                    scheduleNextRefresh();
            }
            
        };
        scheduleNextRefresh();
    }
    
    private void scheduleNextRefresh()
    {
        // A fresh task is built each time because java.util.Timer rejects a TimerTask that was
        // already scheduled or cancelled.
        timerTask = new TimerTask(){

            @Override
            public void run()
            {
                if(Logger.isLoggable(1))
                    Logger.info("startRefreshTimer", "===ADFM fire");
                // Passing the wrapper is what lets onCacheRefreshCompleted start the next cycle.
                SynchronizerWorkerManager.getManager().getSynchronizerWorker().refreshStorage(wrapRefreshCallback);
            }
        }; 
        timer.schedule(timerTask, timeInterval);
    }
    
    @Override
    public void stopRefreshTimer()
    {
        if (timerTask != null)
        {
            timerTask.cancel();
            // Clearing the field is the signal that the completion callback checks before
            // scheduling another run.
            timerTask = null;
        }
    }

    public String getAppFolderPath()
    {
        // The folder is loaded once and cached; a path set earlier through
        // setApplicationFolderPath takes precedence over loading.
        if(applicationFolderPath == null)
        {
            applicationFolderPath = loadApplicationFolderPath();
        }
        return applicationFolderPath;
    }
    
    
    @Override
    public ConfigFileHelper loadXML(InputStream fStream, String configFileName) 
    {
        try {
            // Any parse failure falls into the catch, which returns null, so callers must handle a
            // null helper.
            XmlAnyDefinition xmlNodes = XmlAnyDefinition.loadXmlFromStream("", fStream, configFileName);
            XmlNode node = new XmlNode(xmlNodes);
            return new ConfigFileHelper(node);
        } catch (Exception e) {
            if (Logger.isLoggable(2)) {
              Logger.error("loadXML","" + e);
            }
            e.printStackTrace();
            return null;
          }
    }

    public void startCountCacheSizeTimer(long firstTimeDelay, long milliSeconds)
    {
        // As with the refresh chain, a pending check is cancelled before the interval is replaced.
        if (checkCacheSizeTimerTask != null)
            checkCacheSizeTimerTask.cancel();
        checkCacheSizeTimeInterval = milliSeconds;
        scheduleNextCountSize(firstTimeDelay);
    }
    
    private void scheduleNextCountSize(long delay)
    {
        checkCacheSizeTimerTask = new TimerTask() {

            @Override
            public void run()
            {
                if(Logger.isLoggable(1))
                    Logger.info("startCountSizeTimer", "===ADFM fire");
                SyncStoreManager.getManager().getSyncFileStore().checkCacheSize();
                // Rescheduling after the check keeps the gap measured from the end of each check.
                // A task stopped or replaced during its check does not reschedule.
                if (checkCacheSizeTimerTask == this)
                    scheduleNextCountSize(checkCacheSizeTimeInterval);
            }
        };
        // Only the first run uses firstTimeDelay: with (5000, 60000) the first check runs at 5 s
        // and each later one 60 s after the previous check ends.
        timer.schedule(checkCacheSizeTimerTask, delay);
    }
    
    @Override
    public void stopCountCacheSizeTimer()
    {
        if (checkCacheSizeTimerTask != null)
        {
            checkCacheSizeTimerTask.cancel();
            // Clearing the field makes a running task's identity check fail, so it does not
            // reschedule.
            checkCacheSizeTimerTask = null;
        }
    }
    
    @Override
    public boolean isInMCSMode()
    {
        // This platform reports no cloud-service mode, and the cloud queries below return null.
        return false;
    }
    
    @Override
    public String getOAuthToken()
    {
        return null;
    }

    @Override
    public String getMBEName()
    {
        return null;
    }

    @Override
    public String getMBEVersion()
    {
        return null;
    }

    @Override
    public String getMBEID()
    {
        return null;
    }
    
    /**
     * Reads the online state once, in the constructor; when no device manager is available,
     * isOffline stays false, so the device counts as online.
     */
    public class NetworkDetection extends DeviceManagerFactory
    {
        public boolean isOffline = false;
        
        public NetworkDetection()
        {
            DeviceManager devMgr = getDeviceManager();
            if (devMgr == null)
            {
                if (Logger.isLoggable(2))
                {   
                    Logger.error(TAG,"DeviceManager getDeviceManager returns null. If you are seeing this in command line, this may be not the case in realdevice.");             
                }
                
            }
            else
            {
                if (!devMgr.isDeviceOnline())
                {
                    Logger.info(TAG,"Device offline");
                    isOffline = true;
                }
                else
                    isOffline = false;
            }
        }
    }
    
    @Override
    public boolean isDeviceOffline()
    {
        // Builds a new detector on each call, so every query reads the current state.
        return new NetworkDetection().isOffline;
    }
    
    @Override
    public String getFileEncryptedKey()
    {
        String keyAlias = "EncryptedKeyAlias";
        char[] keyInKeyChain = GeneratedPassword.getPassword(keyAlias);
        // A stored non-empty key is reused; a missing or empty one is replaced by a new random
        // key, which is stored so later calls return it.
        if(keyInKeyChain != null && keyInKeyChain.length > 0)
        {
            return new String(keyInKeyChain);
        }
        
        String generatedKey = generateRandomString();
        GeneratedPassword.setPassword(keyAlias, generatedKey);
        return generatedKey;
    }

    @Override
    protected String generateRandomString()
    {
        // Produces 16 chars, each with a code from 0 to 255 drawn from SecureRandom, so the result
        // can hold control and non-ASCII characters.
        int keyLength = 16;
        SecureRandom rand = new SecureRandom();
        char[] buff = new char[keyLength];
        for(int i = 0; i < keyLength; i++)
        {
            buff[i] = (char)rand.nextInt(256);
        }
        return new String(buff);
    }
}
