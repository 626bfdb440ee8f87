package oracle.mobile.cloud.internal.processor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oracle.mobile.cloud.internal.JsonResourceObject;
import oracle.mobile.cloud.internal.ResourceByteArrayInputStream;
import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncException;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.auth.Identity;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.concrete.Platform;
import oracle.mobile.cloud.internal.rest.Response;
import oracle.mobile.cloud.internal.rest.RestMethodResult;
import oracle.mobile.cloud.internal.storage.StorageResourceHelper;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * CollectionHandler  is used to handle ResouceCollection resource reads and writes from the local 
 * and remote data stores
 */
public final class CollectionHandler extends AbstractHandler {
    private static String TAG = CollectionHandler.class.getName().substring(GetProcessor.class.getPackage().getName().length()+1);
    
    private String fileStoragePath;
    private Class objectClass;
    /**
     * Static and resolved once: every handler instance shares the same cache folder after the
     * first lookup.
     */
    private static String fileStorageFolderPath = null;
    private boolean lazyLoad;
    /**
     * Keyed by collection path; holds collections whose members are still being written
     * asynchronously. Every access locks on the map itself because enqueued write processors
     * remove entries from another thread.
     */
    private static HashMap pendingCollectionWrites = new HashMap();  //map of collection path to ResourceCollection objects
    /**
     * Set by parseResponse and handed to the asynchronous writer in onRequestComplete, so
     * parseResponse must run first on the same instance.
     */
    private boolean collectionNeedsLazyDeserialization = false; //indicates that a optimzed synchronized mode is enabled where parsing of the response is performed asynchronously

    /**
     * Creates a new CollectionHandler for the given identity, class, path, sync policy, and method 
     * @param identity identity of the sync service
     * @param pojoClass class of objects held by the collection
     * @param path path of the collection
     * @param syncPolicy sync policy
     * @param method the request method
     * @param lazyLoad set to true to enable lazyload of the collection data by file 
     * @throws java.io.IOException
     */
    public CollectionHandler(Identity identity, Class pojoClass, String path, SyncPolicy syncPolicy, int method, boolean lazyLoad) throws IOException {
        super(identity, path, syncPolicy, method); //call the contructor for the base AbstractHandler class
        objectClass = pojoClass;
        fileStoragePath = getPathForCachedFile();
        this.lazyLoad = lazyLoad;
    }

    /**
     * Used internally to load a cached resource
     * @return a SyncResource object
     * @throws java.lang.Exception
     */
    @Override
    protected SyncResource loadCachedResource() throws java.lang.Exception {

        //check if the collection is still being persisted, if it is use the in memory copy
        ResourceCollection cachedResource = null;
        // An entry here means the store may hold only part of the members, so the in-memory copy
        // wins over a store read.
        synchronized (pendingCollectionWrites) {
            if (pendingCollectionWrites.containsKey(getPath())) {
                cachedResource = (ResourceCollection) pendingCollectionWrites.get(getPath());
            }
        }

        //the collection is not pending a write, so read it back from the local store
        if (cachedResource == null) {
            cachedResource = SyncStoreManager.getManager().getSyncStore().readResourceCollection(getPath(), objectClass, false); //get its metadata, but not its json
            if (cachedResource != null) {
                //found a collection resource, check if its backing file exists
                String cacheFilePath = cachedResource.getCacheFilePath();
                // Metadata was read without JSON to save work; the full read is done only when no
                // cache file can back the entries.
                if (cacheFilePath == null || (!new File(cacheFilePath).exists())) { //if the cache file path is missing or non-existent fetch the resource from the local store
                    //get the cached resource from the local store
                    cachedResource = SyncStoreManager.getManager().getSyncStore().readResourceCollection(getPath(), objectClass, true);
                }
            } else if (getPolicy().getFetchPolicy() == 100) {
                // Only fetch policy 100 counts a miss when nothing is cached at all.
                SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(getPath());
            }
        }
        return cachedResource;
    }

    /**
     * Used internally by Synchronizer to update the memory and local store (if not null) with returned MCS resource.
     * @param restResult an instance which returned from MCS
     * @param response a response associated with restResult
     * @throws java.lang.Exception
     */
    @Override
    public void onRequestComplete(RestMethodResult restResult, Response response) throws java.lang.Exception {
        // A changed generation means the store was reset after this request started; the result is
        // replaced with an error so nothing stale is written back.
        if (SyncStore.isDBGenerationChanged(getDBGeneration())) {
            if(Logger.isLoggable(1))
                Logger.info(TAG,"Database generation changed OR database purged " +
                        "after your request. Your request's response is discarded."); 

            restResult = new RestMethodResult(new SyncException(
                    "Database generation changed OR database purged " +
                    "after your request. Your request's response is discarded."));
        }

        //get the previous resource
        ResourceCollection lastResource = SyncStoreManager.getManager().getSyncStore().readResourceCollection(getPath(), objectClass, false);//not interested in the json data at this point

        //at this point we have to assume a new cache entry will be created and that the 
        //user will still be notified
        if (lastResource != null) {
            restResult.setNewLocalEntry(false);
        } else {
            restResult.setNewLocalEntry(true);
        }

        // A 304 answer keeps the stored collection: only its policy metadata is refreshed, on a
        // clone so the loaded copy is not changed in place.
        if (restResult.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
            //update the policy metadata if not policy.getNocache()
            if (lastResource != null && !getPolicy().getNoCache())  //make sure not to update the metadata if no caching
            {
                Date now = new Date();
                //copy the resource to clone it
                ResourceCollection updatedResource = lastResource.cloneForWrite();
                applyPolicyToResource(updatedResource, response, now);
                SyncStoreManager.getManager().getSyncStore().updateResourceCollection(updatedResource);  //update the resource in the DB with new metadata
            }
            // A collection with no backing file must be read with its JSON, or the caller would
            // get metadata with no entries to enumerate.
            if(lastResource != null && (lastResource.getCacheFilePath() == null || lastResource.getCacheFilePath().length() == 0)) {
                //get the cached resource from the local store so that the application can enumerate the collection entries
                lastResource = SyncStoreManager.getManager().getSyncStore().readResourceCollection(getPath(), objectClass, true);
            }

            //patch up the response to give the consumer the appcache response
            restResult.setStatusCode(HttpURLConnection.HTTP_OK);
            restResult.setResource(lastResource);

            // A 304 still counts as a cache miss because the server had to be asked.
            SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(getPath());
        } else if (restResult.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            //delete cached collection file
            deleteCachedCollectionFile(lastResource);
            //delete the resource from the local persistence store
            SyncStoreManager.getManager().getSyncStore().deleteResourceCollection(getPath());
        } else if (restResult.getStatusCode() == HttpURLConnection.HTTP_OK) {//is there a result included?
            if (!getPolicy().getNoCache()) { //check if caching is turned off
             
                ResourceCollection updatedResource = (ResourceCollection) restResult.getResource();
                if (updatedResource != null) {
                    Date now = new Date();

                    //a full download is needed when there is no cached collection or it has no ETag
                    boolean noDelta = false;
                    
                    // Always false, so the delta branch below never runs and every 200 takes the
                    // full-replace path.
                    boolean supportsDelta = false;

                    if (!lazyLoad) {
                        lastResource = SyncStoreManager.getManager().getSyncStore().readResourceCollection(getPath(), objectClass, false);
                        // Delta handling would need a prior collection with a non-empty ETag; with
                        // lazyLoad this stays false and lastResource keeps the value read above.
                        noDelta = (lastResource == null) || (lastResource.getETag() == null) || (lastResource.getETag().length() == 0);
                    }
                    
                    if (supportsDelta && (!noDelta)) { //process delta resources

                        //handle any added or deleted objects
                        java.util.List collectionObjects = updatedResource.getObjects();
                        for (int i = 0; i < collectionObjects.size(); i++) {
                            ResourceObject updatedObject = (ResourceObject) collectionObjects.get(i);
                            if (updatedObject.isTombstone()) //was the object deleted?
                            {
                                //delete the object
                                SyncStoreManager.getManager().getSyncStore().deleteResourceObject(updatedObject.getUri(),getPath());
                            } else {
                                //check if previously this object was retrieved 
                                ResourceObject lastObject = SyncStoreManager.getManager().getSyncStore().readResourceObject(updatedObject.getUri(), objectClass);
                                if (lastObject != null) {
                                    //apply the policy
                                    applyPolicyToResource(updatedObject, response, now);
                                    //update the object
                                    SyncStoreManager.getManager().getSyncStore().updateResourceObject(updatedObject, updatedObject.getUri(), getPath());
                                } else {
                                    //apply the policy
                                    applyPolicyToResource(updatedObject, response, now);
                                    //add the object
                                    SyncStoreManager.getManager().getSyncStore().createResourceObject(updatedObject, updatedObject.getUri(),getPath());
                                }
                            }
                        }
                    } else {

                        if (!lazyLoad) //lazy load defers the writing of collection members to an asynchronous write
                        {
                            //delete all the cached objects within the collection
                            if (lastResource != null) {
                                // Existing members are cleared before the received ones are
                                // written, so members missing from the new response do not
                                // survive.
                                SyncStoreManager.getManager().getSyncStore().clearResourceCollection(getPath());
                            }

                            //process the received objects
                            java.util.List collectionObjects = updatedResource.getObjects();
                            for (int i = 0; i < collectionObjects.size(); i++) {
                                ResourceObject updatedObject = (ResourceObject) collectionObjects.get(i);
                                // Tombstones are skipped here; with the collection already cleared
                                // there is nothing to delete.
                                if (!updatedObject.isTombstone()) //if the object was deleted don't add it
                                {
                                    //apply the policy
                                    applyPolicyToResource(updatedObject, response, now);
                                    //check if previously this object was retrieved 
                                    ResourceObject lastObject = SyncStoreManager.getManager().getSyncStore().readResourceObject(updatedObject.getUri(), objectClass);
                                    if (lastObject != null)
                                    {
                                        //update the object
                                        SyncStoreManager.getManager().getSyncStore().updateResourceObject(updatedObject, updatedObject.getUri(), getPath());                                        
                                    }
                                    else
                                    {
                                        //add the object
                                        SyncStoreManager.getManager().getSyncStore().createResourceObject(updatedObject,updatedObject.getUri(), getPath());
                                    }
                                }
                            }
                        }

                        //save the received data to a file
                        OutputStream fileOutputStream = null;
                        InputStream inputStream = null;
                        try {
                            // Each handler gets one unique path from the constructor, so a second
                            // 200 on the same instance overwrites the same file.
                            fileOutputStream = new FileOutputStream(fileStoragePath);
                            inputStream = updatedResource.getDataStream();
                            //The following copy the received stream, to a new stream 
                            //internal cast which avoids an additional copy and allocation 
                            //of an array
                            byte[] buffer = ((ResourceByteArrayInputStream) inputStream).getBuffer();
                            fileOutputStream.write(buffer);
                            fileOutputStream.flush();                            
                        } finally {
                            if (fileOutputStream != null) {
                                fileOutputStream.close();
                            }
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        }
                        //update the resource with the local file path for the file streamed in
                        updatedResource.setCacheFilePath(fileStoragePath);

                        if (Logger.isLoggable(0)) {
                            Logger.debug(TAG, "Collection cached in file: " + fileStoragePath);
                        }

                        // The collection is placed in the pending map before enqueueing, so the
                        // writer's removePendingCollection comes after it; loadCachedResource
                        // serves it from memory until then.
                        if (lazyLoad) {
                            
                            //write the collection members to the local store
                            if (Logger.isLoggable(0)) {
                                Logger.debug(TAG, "Asynchrnously updating SQL...");
                            }
                            //execute an asynchonous write of the collection entries
                            WriteCollectionToStoreProcessor writeProcessor = new WriteCollectionToStoreProcessor(updatedResource, getIdentity().getBaseURL(), objectClass, now, getPath(), response, this, collectionNeedsLazyDeserialization);
                            synchronized (pendingCollectionWrites) {
                                pendingCollectionWrites.put(getPath(), updatedResource);
                            }
                            writeProcessor.enqueue();                            
                        }
                    }
                    
                    //apply policy to the resource pending full write
                    applyPolicyToResource(updatedResource, response, now);

                    
                    //save the collection to the local store
                    if (!lazyLoad) {
                        // The old backing file is deleted only after the store points at the new
                        // one, so a failed update leaves the old file in place.
                        if (lastResource != null) { //if an entry for this resource exists the update
                            //update the resource
                            SyncStoreManager.getManager().getSyncStore().updateResourceCollection(updatedResource);
                            deleteCachedCollectionFile(lastResource);                        
                        } else {
                            //add the resource
                            SyncStoreManager.getManager().getSyncStore().createResourceCollection(updatedResource);
                        }
                                                
                        if (supportsDelta && (!noDelta)) {
                            //update the resource with the collection data that was read from the local persistence store
                            lastResource = SyncStoreManager.getManager().getSyncStore().readResourceCollection(getPath(), objectClass,true); //including its json data
                            restResult.setStatusCode(HttpURLConnection.HTTP_OK);
                            restResult.setResource(lastResource);
                        }  
                    }
                }
            }
            SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(getPath());
        }
    }    
    
    /**
     * Removes the collection for the path from the pending writes list of pending writes. 
     * Called by WriteCollectionToStoreProcessor
     * @param path path of the in memory resource
     */
    public static void removePendingCollection(String path) {
        // Removing a path that is not present leaves the map unchanged.
        synchronized (pendingCollectionWrites) {
            pendingCollectionWrites.remove(path);
        }
    }

    /**
     * Deletes as pecified path from disk
     * @param collectionResource collection resource for the collection file to delete
     */
    public static void deleteCachedCollectionFile(ResourceCollection collectionResource) {
        if (collectionResource != null) {
            if (collectionResource.getCacheFilePath() != null) {
                File cachedCollection = new File(collectionResource.getCacheFilePath());
                // A failed delete is only logged; the store entry is not touched here.
                boolean deleted = cachedCollection.delete();
                if (deleted) {
                    if(Logger.isLoggable(0))
                        Logger.debug(TAG,"Deleted cached collection in " + cachedCollection.getName());
                } else {
                    if(Logger.isLoggable(2))
                        Logger.error(TAG,"Cached collection in " + cachedCollection.getName()
                                  + " couldn't be deleted!");
                }
            }
        }
    }

    /**
     * Parses a response object into a SyncResource object of the type appropriate for this handler
     * @param response a response object to parse
     * @throws java.lang.Exception
     * @return a SyncResource object
     */
    @Override
    public SyncResource parseResponse(Response response) throws java.lang.Exception {

        byte[] dataBytes = response.getResponseData();
        ResourceCollection retMCSResource = null;
        // Raw bytes are kept and parsing is deferred only for lazily loaded JSON objects in ADF BC
        // or MCS format; every other case parses synchronously here.
        if (lazyLoad && objectClass == JsonResourceObject.class && (getResourceFormat() == ResourceFormat_ADFbc || getResourceFormat() == ResourceFormat_MCS)) {
            //optimnzed synced mode of ADF BC/MCS

            //asynchronous deserialization of the response will be performed later
            
            retMCSResource = new ResourceCollection();

            // set the last sync time on this new resource
            retMCSResource.setLastSyncTime(new Date());
            retMCSResource.setETag(getHeaderValue(response, "ETag"));  //get the etag to revalidate 
            
            retMCSResource.setUri(getPath());  
            retMCSResource.setElementType(objectClass.getName()); //set the element type
            String entriesPropertyName = getHeaderValue(response, "X-Sync-Collection-Entries-Name");
            retMCSResource.setEntriesPropertyName(entriesPropertyName); //set the entries property name
            
            //keep the raw response data on the ResourceCollection
            retMCSResource.setResponseData(dataBytes);
            
            collectionNeedsLazyDeserialization = true;
        } else {
            //synchronously deserialize the JSON response
            String strJSonResult = response.getResponseString();
            JSONTokener tokener = new JSONTokener(strJSonResult);
            // The body must be a top-level JSON object; an array or other value fails this cast.
            JSONObject jobj = (JSONObject) tokener.nextValue();

            retMCSResource = StorageResourceHelper.createResourceCollectionFromJSon(getIdentity().getBaseURL(),
                                ResourceCollection.class, objectClass, 
                                jobj, getPath(), new Date(), 
                                getHeaderValue(response, "ETag"), 
                                getHeaderValue(response, "X-Sync-Collection-Entries-Name"),
                                response.getHeaders(), response);
            if(getResourceFormat() == ResourceFormat_ADFbc || getResourceFormat() == ResourceFormat_MCS)
            {
                retMCSResource.setResponseData(dataBytes);
            }
        }
        return retMCSResource;

    }
    
    /**
     * Creates a local file path for storing a resource's JSON attributes in the form <UNIQUE-ID>.json
    */
    private String getPathForCachedFile() throws IOException //returns the full file path
    {
        if (fileStorageFolderPath == null) {
            fileStorageFolderPath = SyncStoreManager.getManager().getSyncFileStore().getFileCacheFolderPath();
        }
        File destFileStore = new File(fileStorageFolderPath);
        if (!destFileStore.isDirectory()) {
            destFileStore.mkdirs();
        }
        if (!destFileStore.isDirectory()) {
            if(Logger.isLoggable(2))
                Logger.error(TAG,"Unable to create the SyncFileFolder in " + fileStorageFolderPath);
            throw new IOException("Unable to create the SyncFileFolder in " + fileStorageFolderPath);
        }
        String path = null;
        String fileName = Platform.getInstance().getUniqueId();
        // Example: folder "/c" with id "u" gives "/c/u.json"; if that exists, "/c/u1.json",
        // "/c/u2.json" and so on until a free name is found.
        if (fileStorageFolderPath.endsWith("/")) {
            path = fileStorageFolderPath + fileName + ".json";
        } else {
            path = fileStorageFolderPath + "/" + fileName + ".json";
        }
        File f = new File(path);
        if (!f.exists())
            return path;
            
        int count = 1;
        do {
            // The suffix loop always inserts "/", even if the folder already ends with one.
            path = fileStorageFolderPath  + "/" + fileName + count + ".json";
            count++;
            f = new File(path);
        } while (f.exists());

        return path;
    }
    
    /**
     * Used internally to write updated resource meta data to the local datastore
     * @param resource the resource to update
     * @throws java.lang.Exception
     */    
    @Override
    protected void updateCachedMetaData(SyncResource resource) throws java.lang.Exception {
        ResourceCollection colResource = (ResourceCollection)resource;
        SyncStoreManager.getManager().getSyncStore().updateResourceCollection(colResource);
    }
    
}
