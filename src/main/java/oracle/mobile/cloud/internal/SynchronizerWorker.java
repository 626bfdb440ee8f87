/*
 * Coordinates cache-backed REST synchronization: the public request methods build GET, POST, PUT,
 * PATCH or DELETE processors bound to the current identity and hand them to invokeRestProcessor.
 * That method runs each processor on a background scheduler and routes the RestMethodResult
 * through createCallback to the caller's callback and to the registered resource observers.
 * Eviction and purge go through invokeProcessor instead, which blocks the calling thread until the
 * scheduled work ends and rethrows its failure. initialize must run before requests, because it
 * stores the settings, prepares the sync store, builds the identity and starts the refresh and
 * cache-size timers. The identity, settings and counters are read both by callers and by tasks on
 * the scheduler thread.
 */
package oracle.mobile.cloud.internal;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.mobile.cloud.SynchronizerSettings;
import oracle.mobile.cloud.files.ItemResource;
import oracle.mobile.cloud.internal.auth.Identity;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.concrete.Platform;
import oracle.mobile.cloud.internal.processor.AbstractProcessor;
import oracle.mobile.cloud.internal.processor.AbstractRestProcessor;
import oracle.mobile.cloud.internal.processor.DeleteProcessor;
import oracle.mobile.cloud.internal.processor.EvictionProcessor;
import oracle.mobile.cloud.internal.processor.FileMultiPartInputStream;
import oracle.mobile.cloud.internal.processor.GetProcessor;
import oracle.mobile.cloud.internal.processor.PatchProcessor;
import oracle.mobile.cloud.internal.processor.PostProcessor;
import oracle.mobile.cloud.internal.processor.PurgeDbProcessor;
import oracle.mobile.cloud.internal.processor.PutProcessor;
import oracle.mobile.cloud.internal.processor.RefreshStorageProcessor;
import oracle.mobile.cloud.internal.processor.ResourceKind;
import oracle.mobile.cloud.internal.processor.RestProcessorCallback;
import oracle.mobile.cloud.internal.rest.RestMethodResult;
import oracle.mobile.cloud.internal.rest.RestWorker;
import oracle.mobile.cloud.internal.storage.ResourceContainer;
import oracle.mobile.cloud.internal.storage.StorageResourceHelper;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;
import oracle.mobile.cloud.maf.ResourceObserver;
import oracle.mobile.cloud.maf.SyncCacheLifeCycleListener;

/**
 * Implements the {@link Synchronizer} and {@link SynchronizerTest} interfaces.
 * 
 *  @see Synchronizer
 *  @see SynchronizerTest
 */
final public class SynchronizerWorker implements Synchronizer, SynchronizerTest
{
  /**
   * Class constructor.
   */
  public SynchronizerWorker()
  {
    // Two schedulers are created. The request and store work in this class is queued only on the
    // first; the second is only handed out through getLazyScheduler.
    scheduler  = new Scheduler("Synchronizer Thread");
    lazyScheduler = new Scheduler("Lazy writer Thread");
    // Registers the resource and collection types from ResourceContainer with the storage helper
    // at construction, before initialize or any request can build a processor.
    StorageResourceHelper.init(ResourceContainer.getResourceTypes(),
                               ResourceContainer.getResourceCollectionTypes());
  }

  /**
   * Returns whether MCS mode is set.
   */
  public boolean isMCSMode() {
    // This flag is separate from Platform's isInMCSMode, which initialize reads; setMCSMode
    // changes only this field.
    return mcsMode;
  }
  public void setMCSMode(boolean mode) {
    mcsMode = mode;
  }
  
  /**
   * {@inheritDoc}
   * @param blocking
   */
  public void stop(boolean blocking)
  {
    // The shared REST worker is stopped first and then the scheduler, with the same blocking flag
    // passed to both. Only the main scheduler is stopped here; lazyScheduler is left as it is.
    RestWorker.getWorker()
              .stop(blocking);

    // Stop the scheduler thread.
    if (scheduler != null)
    {
      scheduler.stop(blocking);
      // Nulling the field lets a second stop call skip the scheduler through the null check. After
      // this, no method of this instance can queue work.
      scheduler = null;
    }
  }

  /**
   * Returns the Synchronizer instance's scheduler.
   * 
   * @return Scheduler
   */
  public Scheduler getScheduler()
  {
    return scheduler;
  }

  /**
   * Returns the Synchronizer instance's lazy scheduler.
   * 
   * @return Scheduler
   */
  public Scheduler getLazyScheduler()
  {
    return lazyScheduler;
  }

  /**
   * Returns the Synchronizer workers ResourcesObservable.
   * 
   * @return ResourcesObservable
   */
  public ResourcesObservable getResourceObservable()
  {
    return mResourcesObservable;
  }

  /*
   * Invokes the input RestProcessor using the Synchronizer thread scheduler and invokes callback when finished.
   */
  private void invokeRestProcessor(final AbstractRestProcessor processor,
                                   final SynchronizerRequestCallback callback)
  {
    // The callback is attached and the processor executed on the scheduler thread, so this method
    // returns at once and results arrive later through createCallback's onComplete.
    final Runnable runnable = new Runnable()
    {
      public void run()
      {
        try
        {
          // The wrapper built by createCallback does the status classification and observer
          // notification in one place. It is set before execute so the processor has somewhere to
          // report.
          processor.setCallback(createCallback(processor,
                                              callback));
          processor.execute();
        }
        catch (final Exception e)
        {
          if(Logger.isLoggable(2))
            e.printStackTrace();
          Logger.error(TAG,
                       "Exception invoking processor",
                       e);

          // Only exceptions thrown directly by setCallback or execute reach this catch, and they
          // are reported with status -1 and the exception text. Errors the processor puts in its
          // result go through the wrapped callback instead. A null callback is allowed here and is
          // simply skipped.
          if (callback != null)
            callback.onError(new SyncError(-1,
                                           e.toString()));
        }
      }
    };

    // The task is queued and this method does not wait for it.
    scheduler.schedule(runnable);
  }

  /*
   * Runs the processor on the Synchronizer thread scheduler and blocks until it has finished,
   * rethrowing any failure as a SyncException.
   */
  private void invokeProcessor(final AbstractProcessor processor)
  {
    // The one-element array lets the anonymous Runnable hand a SyncException back to this thread,
    // because locals captured by an inner class must be final.
    final Object syncLock = new Object();
    final SyncException[] exceptionArray = new SyncException[1];
    exceptionArray[0] = null;

    // syncLock is taken before the task is scheduled, so the task's notify can only come once this
    // thread waits on it and so releases the lock.
    synchronized (syncLock)
    {
    // If the task were scheduled outside this synchronized block, it could call notify before wait
    // starts, and the caller would then wait with nobody left to wake it.
    scheduler.schedule(new Runnable()
    {
      public void run()
      {
        try
        {
          processor.execute();
        }
        catch (final Exception e)
        {
          // Any Exception, checked or runtime, is wrapped, so the caller sees a single
          // SyncException type. The array write happens before the notifying block, so the waiting
          // thread sees it once it reacquires the monitor.
          exceptionArray[0] = new SyncException(e);
          if(Logger.isLoggable(2))
            Logger.error(TAG, "Exception performing operation!", e); //$NON-NLS-1$
        }
        finally
        {
          synchronized (syncLock)
          {
            syncLock.notify();
          }
        }
      }
    });

      try
      {
        // Waits with no predicate loop and no timeout. The runnable notifies in its finally block,
        // so the caller wakes after success or failure.
        syncLock.wait();
      }
      catch (InterruptedException e1)
      {
        // An interrupt ends the wait early and surfaces as a SyncException, while the scheduled
        // task may still be running.
        throw new SyncException(e1);
      }
    }

    // The processor's failure is rethrown on the caller's thread, so the evict methods fail
    // synchronously. SyncException is thrown with no throws clause, so it is unchecked.
    if (exceptionArray[0] != null)
      throw exceptionArray[0];
  }

  /**
   * {@inheritDoc}
   * @param settings
   */
  public void initialize(SynchronizerSettings settings)
  {
    if (Logger.isLoggable(1))
      Logger.info(TAG, "****** Sync Client SDK ******");
    
    if (Logger.isLoggable(1))
    {
      Logger.info(TAG, "****** Release Version v1.2.11.14.0 ******");
    }
    
    // This reads Platform's MCS flag, not the mcsMode field of this class.
    if (Platform.getInstance().isInMCSMode()) {
      Logger.info(TAG, "****** Sync is working under MCS mode******");
      Logger.info(TAG, "******The backend name is " + Platform.getInstance().getMBEName() + " ******");
    }
    
    // Settings must be stored before the steps below, because the identity and setUpRefreshTimer
    // both read this.settings.
    this.settings = settings;
    
    // The counters restart at zero on every initialize, so the hit and miss counts cover only the
    // current session.
    cacheHitCount = 0;
    cacheMissCount = 0;

    // The folder path is set before the sync store is first touched below. A null path leaves
    // Platform's current value in place.
    if (settings.getDbStorageFolderPath() != null) {
      Platform.getInstance().setApplicationFolderPath(this.settings.getDbStorageFolderPath());
    }
      
    try {
      Platform.getInstance();
      // evict expired resources and expire all resources in resources table on start up.
      SyncStoreManager.getManager().getSyncStore().evictOnStartup();
      // Any failure here becomes a SyncException and ends initialize before mIdentity is built. On
      // a first call, setCredentials and clearCredentials then still treat the worker as
      // uninitialized.
      SyncStoreManager.getManager().getSyncStore().expireOnStartup();
    } catch (Exception e) {
      e.printStackTrace();
      throw new SyncException("Error on SyncStore initialization");
    }

    // The identity is rebuilt from the settings on every initialize, and each processor created
    // afterwards receives this object.
    mIdentity = new Identity(this.settings.getTenantName(),
                             this.settings.getUsername(),
                             this.settings.getPassword(),
                             this.settings.getAppId(),
                             this.settings.getBaseURL());

    // The refresh timer is set up before any purge. With refresh policy 2, this queues a storage
    // refresh on the scheduler ahead of the purge task.
    setUpRefreshTimer();

    // purge blocks until the purge processor finishes, and it swallows any failure, so initialize
    // continues either way.
    if (this.settings.getPurgeStorage())
      purge();

    // start the count cache size timer
    Platform.getInstance().stopCountCacheSizeTimer();
    // The stop call just above keeps a repeated initialize from leaving an earlier cache-size
    // timer running alongside this one.
    Platform.getInstance().startCountCacheSizeTimer(5000L, 120000L);
  }

  /**
   * {@inheritDoc}
   * @param tenantName
   * @param username
   * @param password
   */
  public void setCredentials(final String tenantName,
                             final String username,
                             final String password)
  {
    // mIdentity and settings are set only by initialize, so a call made before it is logged and
    // ignored.
    if ((mIdentity == null) || (settings == null))
    {
      if (Logger.isLoggable(3))
        Logger.warn(TAG, "Synchronizer is not initialized, setCredentials() ignored"); //$NON-NLS-1$
      return;
    }

    if ((tenantName == null) || (username == null) || (password == null))
    {
      if (Logger.isLoggable(3))
        Logger.warn(TAG, "One or more parameters is NULL, setCredentials() ignored"); //$NON-NLS-1$
      return;
    }

    // App id and base URL are carried over from the current identity, so only tenant, user and
    // password change. Processors that were already built keep the identity reference they
    // received at construction.
    mIdentity = new Identity(tenantName,
                             username,
                             password,
                             mIdentity.getAppId(),
                             mIdentity.getBaseURL());
    if (Logger.isLoggable(1))
      Logger.info(TAG, "setCredentials() success"); //$NON-NLS-1$
  }

  /**
   * {@inheritDoc}
   */
  public void clearCredentials()
  {
    if ((mIdentity == null) || (settings == null))
    {
      if (Logger.isLoggable(3))
        Logger.warn(TAG, "Synchronizer is not initialized, clearCredentials() ignored"); //$NON-NLS-1$
      return;
    }

    // The credentials are replaced with empty strings rather than null, and app id and base URL
    // are kept. Later requests carry this empty identity.
    mIdentity = new Identity("",
                             "",
                             "",
                             mIdentity.getAppId(),
                             mIdentity.getBaseURL());
  }

  /**
   * {@inheritDoc}
   * @return List
   */
  public List queuedOfflineOperations()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   * @param offlineOperation
   */
  public void cancelOfflineOperation(OfflineOperation offlineOperation)
  {
  }

  /**
   * {@inheritDoc}
   * @return boolean
   */
  public boolean isOffline()
  {
    // Reads the offline flag held by the shared REST worker; this class keeps no offline state of
    // its own.
    return RestWorker.getWorker()
                     .getIsOffline();
  }

  /**
   * {@inheritDoc}
   * @param path
   * @param completionCallback
   */
  public void getJsonObject(final String path,
                            final SyncPolicy policy,
                            final SynchronizerRequestCallback completionCallback)
  {
    // JSON objects go through the generic getObject path, with JsonResourceObject as the object
    // class.
    getObject(JsonResourceObject.class,
              path,
              policy,
              completionCallback);
  }

  /**
   * {@inheritDoc}
   * @param objectClass
   * @param path
   * @param policy
   * @param completionCallback
   */
  public void getObject(final Class objectClass,
                        final String path,
                        final SyncPolicy policy,
                        final SynchronizerRequestCallback completionCallback)
  {
    try
    {
      // The GetProcessor constructor can throw IOException. The catch below reports it directly to
      // the callback on the calling thread with status -1, so the callback must not be null here.
      // The trailing null fills the file path slot that the four-argument getFile sets.
      AbstractRestProcessor processor = new GetProcessor(mIdentity, objectClass,
                                          path,
                                          policy,
                                          ResourceKind.ResourceKindObject, true, null);
      invokeRestProcessor(processor,
                          completionCallback);
    }
    catch (final IOException e)
    {
      final SyncError error = new SyncError(-1,
                                            e.toString());
      completionCallback.onError(error);
    }
  }

  /**
   * {@inheritDoc}
   * @param path
   * @param completionCallback
   */
  public void getCollectionOfJsonObjects(final String path,
                                         SyncPolicy policy,
                                         final SynchronizerRequestCallback completionCallback)
  {
    getCollectionOfObjects(JsonResourceObject.class,
                           path,
                           policy,
                           completionCallback);
  }

  /**
   * {@inheritDoc}
   * @param objectClass
   * @param path
   * @param completionCallback
   */
  public void getCollectionOfObjects(final Class objectClass,
                                     final String path,
                                     final SyncPolicy policy,
                                     final SynchronizerRequestCallback completionCallback)
  {
    // ResourceCollection is the default collection class for this overload, and the object class
    // and policy are forwarded unchanged.
    getCollectionOfObjects(ResourceCollection.class,
                           objectClass,
                           path,
                           policy,
                           completionCallback);
  }

  /**
   * {@inheritDoc}
   * @param collectionClass
   * @param objectClass
   * @param path
   * @param completionCallback
   */
  public void getCollectionOfObjects(final Class collectionClass,
                                     final Class objectClass,
                                     final String path,
                                     final SyncPolicy policy,
                                     final SynchronizerRequestCallback completionCallback)
  {
    try
    {
      // ResourceKindCollection is the only difference from getObject's processor arguments, and
      // the IOException handling is the same.
      AbstractRestProcessor processor = new GetProcessor(mIdentity, objectClass,
                                          path,
                                          policy,
                                          ResourceKind.ResourceKindCollection, true, null);
      invokeRestProcessor(processor,
                          completionCallback);
    }
    catch (final IOException e)
    {
      final SyncError error = new SyncError(-1,
                                            e.toString());
      completionCallback.onError(error);
    }
  }

  /**
   * {@inheritDoc}
   * @param path
   * @param completionCallBack
   */
  public void getFile(final String path,
                      final SyncPolicy policy,
                      final SynchronizerRequestCallback completionCallBack)
  {
    try
    {
      // A file has no object class, so null is passed along with ResourceKindFile. Download
      // progress reaches the caller through onFileDownloadProgressUpdate in createCallback.
      AbstractRestProcessor processor = new GetProcessor(mIdentity, null,
                                          path,
                                          policy,
                                          ResourceKind.ResourceKindFile, true, null);
      invokeRestProcessor(processor,
                          completionCallBack);
    }
    catch (final IOException e)
    {
      final SyncError error = new SyncError(-1,
                                            e.toString());
      completionCallBack.onError(error);
    }
  }

  /**
   * Behaves like the three-argument getFile, except that filePath is handed to the processor in
   * the last constructor slot.
   */
  public void getFile(final String path,
                      final SyncPolicy policy,
                      final SynchronizerRequestCallback completionCallBack, String filePath) 
  {
    try
    {
      AbstractRestProcessor processor = new GetProcessor(mIdentity, null,
                                          path,
                                          policy,
                                          ResourceKind.ResourceKindFile, true, filePath);
      invokeRestProcessor(processor,
                          completionCallBack);
    }
    catch (final IOException e)
    {
      final SyncError error = new SyncError(-1,
                                            e.toString());
      completionCallBack.onError(error);
    }

  }

  /**
   * {@inheritDoc}
   * @param object
   * @param collectionURI
   * @param completionCallback
   */
  public void postObject(final ResourceObject object,
                         final String collectionURI,
                         final SyncPolicy policy,
                         final SynchronizerRequestCallback completionCallback)
  {
    try
    {

      // processor stays null unless the object's class is exactly ItemResource, since a subclass
      // fails equals, and it also has an upload path and the type file. In every other case the
      // generic object PostProcessor below is used.
      AbstractRestProcessor processor = null;

      if(object.getClass().equals(ItemResource.class)) { // File attachment
        // Create a streamed request body.
          ItemResource item = (ItemResource)object;
          if(item.getUploadFilePath() != null && item.getType().equals("file")) {
            // For a file item, the request body is streamed from the file as multipart form data
            // rather than serialized from the object.
            FileMultiPartInputStream bodyStream = new FileMultiPartInputStream(item);

            processor = new PostProcessor(mIdentity,
                                          ItemResource.class,
                                          collectionURI,
                                          bodyStream,
                                          policy,
                                          ResourceKind.ResourceKindObject);

            HashMap headers = new HashMap();
            // With multipart/form-data, the boundary named in this header has to match the
            // separator the body stream writes between parts.
            headers.put("Content-Type", "multipart/form-data; boundary=" + "Sync123x");
            // Custom header carrying the size of the multipart stream.
            headers.put("X-Sync-Content-Length", ""+bodyStream.getFileSize());
            processor.setCustomHeaders(headers);
          }
      }

      if(processor == null) {
        processor = new PostProcessor(mIdentity,
                object,
                collectionURI,
                policy,
                ResourceKind.ResourceKindObject);
      }

      invokeRestProcessor(processor,
                          completionCallback);
    }
    catch (final Exception e)
    {
      // Catching Exception here also covers runtime failures while building the request, such as a
      // null item type reaching equals. These are reported synchronously with status -1.
      completionCallback.onError(new SyncError(-1,
                                               e.toString()));
    }
  }

  /**
   * {@inheritDoc}
   * @param object
   * @param completionCallback
   */
  public void putObject(final ResourceObject object,
                        final SyncPolicy policy,
                        final SynchronizerRequestCallback completionCallback)
  {
    try
    {
      // Unlike getObject, this catches every Exception, not only IOException, and reports it to
      // the callback on the calling thread.
      final AbstractRestProcessor processor = new PutProcessor(mIdentity,
                                                               object,
                                                               policy,
                                                               ResourceKind.ResourceKindObject);
      invokeRestProcessor(processor,
                          completionCallback);
    }
    catch (final Exception e)
    {
      completionCallback.onError(new SyncError(-1,
                                               e.toString()));
    }
  }

  /**
   * {@inheritDoc}
   * @param object
   * @param completionCallback
   */
  public void deleteObject(final ResourceObject object,
                           final SyncPolicy policy,
                           final SynchronizerRequestCallback completionCallback)
  {
    try
    {
      // Only IOException is caught here, so any other failure while building the processor
      // propagates to the caller.
      final AbstractRestProcessor processor = new DeleteProcessor(mIdentity,
                                                                  object,
                                                                  policy,
                                                                  ResourceKind.ResourceKindObject);
      invokeRestProcessor(processor,
                          completionCallback);
    }
    catch (final IOException e)
    {
      final SyncError error = new SyncError(-1,
                                            e.toString());
      completionCallback.onError(error);
    }
  }

  /**
   * {@inheritDoc}
   * @param path
   * @param headers
   * @param completionCallback
   */
  public void getResource(final String path,
                          final Map headers,
                          final SyncPolicy policy,
                          final SynchronizerRequestCallback completionCallback)
  {
    // Defaults lazyLoad to true.
    getResource(path, headers, policy, true, completionCallback);
  }

   public void getResource(final String path,
                          final Map headers,
                          final SyncPolicy policy,
                          boolean lazyLoad,
                          final SynchronizerRequestCallback completionCallback)
  {
    try
    {
      // This GetProcessor constructor takes only the path, policy and lazyLoad flag, with no
      // object class or resource kind. The custom headers are set before scheduling, so they are
      // in place when execute runs on the scheduler thread.
      AbstractRestProcessor processor = new GetProcessor(mIdentity, path, policy, lazyLoad, null);
      processor.setCustomHeaders(headers);
      invokeRestProcessor(processor,
                          completionCallback);
    }
    catch (final IOException e)
    {
      final SyncError error = new SyncError(-1,
                                            e.toString());
      completionCallback.onError(error);
    }
  }

  /**
   * {@inheritDoc}
   * @param path
   * @param headers
   * @param completionCallback
   */
  public void putResource(final String path,
                          final Map headers,
                          final SyncPolicy policy,
                          final SynchronizerRequestCallback completionCallback)
  {
    try
    {
      // No body object is given to the processor here, because the third argument is null.
      // createCallback forwards onPopulateBodyStream to the caller's callback.
      AbstractRestProcessor processor = new PutProcessor(mIdentity, path, null, policy);
      processor.setCustomHeaders(headers);
      invokeRestProcessor(processor,
                          completionCallback);
    }
    catch (final IOException e)
    {
      final SyncError error = new SyncError(-1,
                                            e.toString());
      completionCallback.onError(error);
    }
  }

  public void postResource(final String path,
                           final Map headers,
                           final SyncPolicy policy,
                           final SynchronizerRequestCallback completionCallback)
   {
     try
     {
       // Same shape as putResource, but with a PostProcessor.
       AbstractRestProcessor processor = new PostProcessor(mIdentity, path, null, policy);
       processor.setCustomHeaders(headers);
       invokeRestProcessor(processor,
                           completionCallback);
     }
     catch (final IOException e)
     {
       final SyncError error = new SyncError(-1,
                                             e.toString());
       completionCallback.onError(error);
     }
  }

  public void patchResource(final String path,
                            final Map headers,
                            final SyncPolicy policy,
                            final SynchronizerRequestCallback completionCallback)
   {
     try
     {
       // Same shape as putResource, but with a PatchProcessor.
       AbstractRestProcessor processor = new PatchProcessor(mIdentity, path, null, policy);
      processor.setCustomHeaders(headers);
       invokeRestProcessor(processor,
                           completionCallback);
     }
     catch (final IOException e)
     {
       final SyncError error = new SyncError(-1,
                                             e.toString());
       completionCallback.onError(error);
     }
  }

  /**
   * {@inheritDoc}
   * @param path
   * @param headers
   * @param completionCallback
   */
  public void deleteResource(final String path,
                             final Map headers,
                             final SyncPolicy policy,
                             final SynchronizerRequestCallback completionCallback)
  {
    try
    {
      // DeleteProcessor takes no body argument, only the path and policy.
      AbstractRestProcessor processor = new DeleteProcessor(mIdentity, path, policy);
      processor.setCustomHeaders(headers);
      invokeRestProcessor(processor,
                          completionCallback);
    }
    catch (final IOException e)
    {
      final SyncError error = new SyncError(-1,
                                            e.toString());
      completionCallback.onError(error);
    }
  }

  /**
   * {@inheritDoc}
   * @param object
   */
  public void evictObject(final ResourceObject object)
  {
    // Eviction runs on the scheduler, but this call blocks until it finishes, so the work is
    // complete when the method returns and any failure throws SyncException.
    invokeProcessor(new EvictionProcessor(object));
  }

  /**
   * {@inheritDoc}
   * @param collection
   */
  public void evictCollection(final ResourceCollection collection)
  {
    // Blocks in the same way as evictObject.
    invokeProcessor(new EvictionProcessor(collection));
  }

  /**
   * {@inheritDoc}
   * @param file
   */
  public void evictFile(final ResourceFile file)
  {
    // Blocks in the same way as evictObject.
    invokeProcessor(new EvictionProcessor(file));
  }

  /**
   * {@inheritDoc}
   * @param uri
   */
  public void evictResource(final String uri)
  {
    if (Logger.isLoggable(0))
      Logger.debug(TAG,
                   "===evictResource");

    // Evicts by URI string rather than by a loaded resource, and blocks like the other evict
    // methods.
    invokeProcessor(new EvictionProcessor(uri));
  }
  
  public void evictAllExpiredResources() {
    // The no-argument EvictionProcessor is used here, and the call blocks until it finishes.
    invokeProcessor(new EvictionProcessor());
  }

  public void clearCacheForUser(String user) {

  }
  
  public void refreshStorage(final SyncCacheLifeCycleListener callback) {
    if (Logger.isLoggable(0))
      Logger.debug(TAG,
                   "refreshStorage===worker API");

    // Unlike invokeRestProcessor, the processor is built inside the task, so mIdentity is read on
    // the scheduler thread when the task runs, not at call time.
    Runnable runnable = new Runnable()
    {
      public void run()
      {
        try
        {
          RefreshStorageProcessor processor = new RefreshStorageProcessor(mIdentity, callback);
          // Whenever onComplete runs, this callback ignores the result and tells the listener the
          // refresh completed. An exception inside the task is only logged, and the listener is
          // not told.
          final RestProcessorCallback processorCallback = new RestProcessorCallback()
          {
            public void onComplete(final Object sender,
                                   RestMethodResult result)
            {
              // callback to tell Synchronizer the cache data refresh work is
              // done
              callback.onCacheRefreshCompleted();
            }
          };
          processor.execute(processorCallback);
        }
        catch (final Exception e)
        {
          if (Logger.isLoggable(2)) {
            Logger.error(TAG, "refreshStorage-Exception", e);
          }
        }  
      }
    };
    
    // The task is queued and this method returns without waiting for the refresh.
    scheduler.schedule(runnable);
  }

  /**
   * {@inheritDoc}
   * @return int
   */
  public int getCacheHitCount()
  {
    return cacheHitCount;
  }

  /**
   * {@inheritDoc}
   * @param targetPath
   */
  public void incrementCacheHitCount(String targetPath)
  {
    if (Logger.isLoggable(0))
      Logger.debug(TAG,
                   "Cache hit for " + targetPath);

    // The counts are reset only by initialize; getCacheHitCount reads the running total.
    cacheHitCount = cacheHitCount + 1;
  }

  /**
   * {@inheritDoc}
   * @return int
   */
  public int getCacheMissCount()
  {
    return cacheMissCount;
  }

  /**
   * {@inheritDoc}
   * @param targetPath
   */
  public void incrementCacheMissCount(String targetPath)
  {
    if (Logger.isLoggable(0))
      Logger.debug(TAG,
                   "Cache miss for " + targetPath);

    // Mirrors incrementCacheHitCount, and the count is reset only by initialize.
    cacheMissCount = cacheMissCount + 1;
  }

  /**
   * {@inheritDoc}
   * @return SynchronizerSettings
   */
  public SynchronizerSettings getSettings()
  {
    return settings;
  }

  /**
   * {@inheritDoc}
   */
  public void purge()
  {
    try
    {
      // Any failure, including the SyncException from invokeProcessor, is printed and swallowed,
      // so purge does not propagate exceptions from the processor.
      invokeProcessor(new PurgeDbProcessor());
    }
    catch (final Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * {@inheritDoc}
   * @param url
   * @return SyncPolicy
   */
  public SyncPolicy getSyncPolicyForUrl(URL url)
  {
    // Requires initialize to have run, because settings is dereferenced here without the null
    // check that getRedirectedUrl applies.
    return settings.getSyncPolicyForUrl(url);
  }

  /** 
   * Returns the redirected url for the url passed in, as given by the settings.
   * Returns null if the synchronizer is not initialized.
   *
   * @param url    The url to check.
   * @return URL   The url to use, or null.
   */
  public URL getRedirectedUrl(URL url)
  {
    if(settings != null)
      return settings.getRedirectedUrl(url);
    return null;
  }
  
  /**
   * {@inheritDoc}
   * @param observer
   */
  public void registerResourceObserver(ResourceObserver observer)
  {
    // Observers added here receive the create, update and delete notifications that createCallback
    // sends after successful requests.
    mResourcesObservable.addObserver(observer);
  }

  /**
   * {@inheritDoc}
   * @param observer
   */
  public void unregisterResourceObserver(ResourceObserver observer)
  {
    mResourcesObservable.deleteObserver(observer);
  }

  /**
   * {@inheritDoc}
   * @param storeObserver
   */
  public void registerStoreObserver(SyncStoreObserver storeObserver)
  {
    // Store observers attach to the sync store itself rather than to the request path in this
    // class.
    SyncStoreManager.getManager()
                    .getSyncStore()
                    .addObserver(storeObserver);
  }

  /**
   * {@inheritDoc}
   * @param storeObserver
   */
  public void unregisterStoreObserver(SyncStoreObserver storeObserver)
  {
    SyncStoreManager.getManager()
                    .getSyncStore()
                    .deleteObserver(storeObserver);
  }

  /**
   * Results are classified in order: a non-empty error message or an exception is a processor
   * error; otherwise a status of 300 or more other than 304 is an HTTP error; anything else is a
   * success. For example, 404 with no exception takes the HTTP-error branch, while 304 falls
   * through to onSuccess and observer notification. Observers and the settings callback are told
   * only on success, after the caller's callback.
   */
  private RestProcessorCallback createCallback(final AbstractRestProcessor processor,
                                               final SynchronizerRequestCallback callback)
  {
    return new RestProcessorCallback()
    {
      public void onComplete(final Object sender,
                             final RestMethodResult result)
      {
        try
        {
          String errorMsg = result.getErrorMessage();
          Exception exception = result.getException();
          
          // Handle error from the processor.
          if ((errorMsg != null && errorMsg.length() != 0) || exception != null) 
          {
            if (callback != null) 
            {
              // When only an exception is present, its toString becomes the message, and the
              // status sent is whatever the result holds. The return below skips observer
              // notification even when the callback is null.
              if (errorMsg == null || errorMsg.length() == 0)
                errorMsg = exception.toString();
              if (exception != null && Logger.isLoggable(2))
                Logger.error(TAG, "Exception processing request!", exception); //$NON-NLS-1$
              
              callback.onError(new SyncError(result.getStatusCode(),
                                             errorMsg));
            }
            return;
          }
          
          int statusCode = result.getStatusCode();
          if (statusCode >= 300 && statusCode != 304) {
              // Response returned with an HTTP error code.
              SyncResource resource = result.getResource();
              if (callback != null) {
                  if (Logger.isLoggable(0))
                      Logger.debug(TAG,  "Notify on request with HTTP error response");
                  String responseBody = result.getResponseString();
                  // A body that could not be turned into a SyncResource is passed on as raw text.
                  // When both the resource and the body are null, the resource overload receives
                  // null.
                  if (resource == null && (responseBody != null)) {
                      // HTTP error response where the response body is not a valid instance
                      // of a SyncResource.
                      callback.onError(new SyncError(statusCode, responseBody));
                  } else {
                      // HTTP error response has a body of SyncResource type.
                      callback.onError(resource, statusCode);
                  }
              }
              
              return;
          }

          // Notify receiver's callback on success.
          SyncResource resource = result.getResource();
          if (callback != null) 
          {
            if (Logger.isLoggable(0))
              Logger.debug(TAG, "Notify on request success"); //$NON-NLS-1$
            String responseBody = result.getResponseString();
            // Same rule as the error branch: raw text goes to onSuccess only when no resource was
            // parsed, and with neither present, onSuccess receives a null resource.
            if (resource == null && (responseBody != null)) {
                // Response body does not contain a valid SyncResource instance. 
                callback.onSuccess(responseBody, statusCode);
            } else {
                // Response body contains a valid SyncResource instance. 
                callback.onSuccess(resource, statusCode);
            }
          }

          // Observer notification does not depend on the caller's callback, so it happens even
          // when that callback is null.
          int type = processor.getMethodType();

          // Notify observers; method type 4 is DELETE.
          if (type == 4)
          {
            if (Logger.isLoggable(0))
              Logger.debug(TAG,
                           "Notify on delete " + processor.getPath());
            // A delete is reported by the processor's path rather than by a resource object.
            mResourcesObservable.notifyOnDelete(processor.getPath());
          }
          else if (result.isNewLocalEntry())
          {
            if (Logger.isLoggable(0))
              Logger.debug(TAG,
                           "Notify on create");
            // For every other successful request, the result's isNewLocalEntry flag chooses create
            // over update. The resource passed may be null.
            mResourcesObservable.notifyOnCreate(resource);
          }
          else
          {
            if (Logger.isLoggable(0))
              Logger.debug(TAG,
                           "Notify on update");
            mResourcesObservable.notifyOnUpdate(resource);
          }
          
          // look for Synchronizer Callback listener to see if anything needs to be done at Sync SDK level.
          if (settings.getSynchronizerCallback() != null) {
            // only resources not serviced from the cache are reported as refreshed.
            if (resource != null && !processor.servicedFromCache()) {
              // settings is read on the scheduler thread at this point, and onResourceRefreshed is
              // skipped when the resource came from the cache.
              settings.getSynchronizerCallback().onResourceRefreshed(resource);
            }
          }
        } // end of try
        catch (final Exception e)
        {
          // Exceptions from the branches above, including ones thrown by the caller's own callback
          // methods, land here. The message and stack are logged under a separate tag, and then
          // the callback gets onError with status -1, so a callback that threw from onError is
          // called once more.
          String str = e.getLocalizedMessage();
          String appLogTag = "SyncClient";

          try
          {
            StackTraceElement[] elems = e.getStackTrace();
            if (elems.length > 1)
            {
              // Starts at index 1, so the top frame is left out. A trace with one frame or none
              // adds nothing to the message.
              for (int i = 1; i < elems.length; i++)
              {
                str += "\n" + elems[i].toString();
              }
            }

            Logger.debug(appLogTag, str);
          }
          catch (Exception e1)
          {
            Logger.debug(appLogTag, e1.getLocalizedMessage());
            Logger.debug(appLogTag, str);
          }
          if(Logger.isLoggable(2))
            Logger.error(TAG,
                         "Exception invoking SynchronizerRequestCallback!",
                         e);
          if (callback != null)
            callback.onError(new SyncError(-1,
                                           e.getMessage()));
        }
      }

      public void onFileDownloadProgressUpdate(long bytesReceived, long totalExpectedBytes)
      {
        try
        {
          // Progress values are forwarded unchanged. An exception thrown by the callback is logged
          // and turned into onError with status -1.
          if (callback != null)
            callback.onFileDownloadProgressUpdate(bytesReceived, totalExpectedBytes);
        }
        catch (final Exception e)
        {
          if(Logger.isLoggable(2))
            Logger.error(TAG,
                         "Exception invoking SynchronizerRequestCallback!",
                         e);
          callback.onError(new SyncError(-1,
                                         e.getMessage()));
        }
      }

      public void onPopulateBodyStream(OutputStream bodyStream)
          throws Exception
      {
        // Exceptions from populating the body are not caught here; the throws clause lets them
        // reach the processor that called this method.
        if (callback != null)
          callback.onPopulateBodyStream(bodyStream);
      }
    };
  }

  /**
   * Looks up the stored kind for the uri, then reads the matching object, collection or file and
   * returns its last sync time. Any other kind, a missing record or an exception inside the try
   * gives null, and that exception is printed rather than rethrown. The kind lookup sits outside
   * the try, so its failures reach the caller.
   */
  @Override
  public Date getLastSyncTime(String uri)
  {
    // first, let's get the cached resource type from the DB by uri
    int resourceKind = SyncStoreManager.getManager().getSyncStore().getCachedResourceKind(uri);
    
    try {
      if (resourceKind == ResourceKind.ResourceKindObject) {
        if (Logger.isLoggable(0))
          Logger.debug(TAG,
              "=== uri=" + uri);
        
        ResourceObject resObj = SyncStoreManager.getManager().getSyncStore()
            .readResourceObject(uri);
        if (resObj != null)
        {
          return resObj.getLastSyncTime();
        }
        else
        {
          if (Logger.isLoggable(0))
            Logger.debug(TAG,
                "=== obj null");
          return null;
        }
      } 
      else if (resourceKind == ResourceKind.ResourceKindCollection)
      {
        ResourceCollection resCollection = SyncStoreManager.getManager().getSyncStore()
            .readResourceCollection(uri, ResourceCollection.class,
                                    false /* withJson */);
        if (resCollection != null)
        {
          return resCollection.getLastSyncTime();
        }
        else
        {
          return null;
        }
      }
      else if (resourceKind == ResourceKind.ResourceKindFile) {
        ResourceFile resFile =
        SyncStoreManager.getManager().getSyncStore()
            .readFileResource(uri);
        if (resFile == null) {
          return null;
        }
        return resFile.getLastSyncTime();
  
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  // the refresh interval is in seconds in SynchronizerSettings.
  // refresh policy 3 refreshes periodically, policy 2 refreshes expired items on start up.
  private void setUpRefreshTimer() {
    // Policy 3 with an interval of zero or less starts no timer. The interval is multiplied by
    // 1000, so 30 becomes 30000. Policy 1 or any other value does nothing here.
    if (settings.getRefreshPolicy() == 3) {
      if (settings.getRefreshInterval() > 0) {
        Platform.getInstance().startRefreshTimer(settings.getRefreshInterval() * 1000,
                                                 settings.getSynchronizerCallback());
      }

    }
    else if (settings.getRefreshPolicy() == 2) {
        // Policy 2 queues one refreshStorage task on the scheduler straight away rather than
        // starting a timer.
        refreshStorage(settings.getSynchronizerCallback());
    }
  }
  
  public void setUpRefreshConfig(Map config)
  {
    // Maps the three header strings to policies 1, 2 and 3, and an unknown string is logged and
    // leaves the policy unchanged. For example, the value periodically-refresh-expired-items with
    // an interval of 60 gives policy 3 and interval 60, and setUpRefreshTimer then starts a timer
    // of 60000.
    if(config.containsKey("X-Sync-Refresh-Policy")){
      String refreshPolicy = (String)config.get("X-Sync-Refresh-Policy");
      if(refreshPolicy.equals("refresh-none")){
        settings.setRefreshPolicy(1);
      }
      else if(refreshPolicy.equals("refresh-expired-item-on-start-up")){
        settings.setRefreshPolicy(2);
      }
      else if(refreshPolicy.equals("periodically-refresh-expired-items")){
        settings.setRefreshPolicy(3);
      }
      else{
        Logger.error(TAG, "Invalid refresh policy assigned");
      }
    }
    if(config.containsKey("X-Sync-Refresh-Interval")){
      int refreshInterval;
      // Integer.parseInt throws NumberFormatException on a non-numeric value, which leaves this
      // method before any timer or the scheduler is touched, though a policy set just above is
      // already stored.
      refreshInterval = Integer.parseInt((String)config.get("X-Sync-Refresh-Interval"));
      settings.setRefreshInterval(refreshInterval);
    }
    // The running refresh timer and the scheduler are stopped before setUpRefreshTimer reads the
    // updated settings. Unlike stop, this leaves the scheduler field pointing at the stopped
    // instance.
    Platform.getInstance().stopRefreshTimer();
    scheduler.stop(true);
    setUpRefreshTimer();
  }

  /** Scheduler instance for executing background tasks. */
  private Scheduler        scheduler = null;
  /**
   * This scheduler is returned by getLazyScheduler and is not stopped by stop.
   */
  private Scheduler        lazyScheduler = null;

  /** Cache hit count */
  private int              cacheHitCount;

  /** Cache miss count. */
  private int              cacheMissCount;

  /** Tag for logging. */
  private static String    TAG       = SynchronizerWorker.class.getName()
                                                               .substring(SynchronizerWorker.class.getPackage()
                                                                                                  .getName()
                                                                                                  .length() + 1);

  /**
   * Set only by initialize and null until then, which setCredentials, clearCredentials and
   * getRedirectedUrl check for.
   */
  private SynchronizerSettings settings;

  /** ResourceObservers observable. */
  private final ResourcesObservable mResourcesObservable = new ResourcesObservable();

  /**
   * Replaced as a whole by initialize, setCredentials and clearCredentials rather than changed in
   * place. Each processor receives the reference that is current when the processor is built.
   */
  private Identity mIdentity;

  /**
   * Read and written only through isMCSMode and setMCSMode.
   */
  private boolean mcsMode = false;
}
