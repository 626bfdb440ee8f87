package oracle.mobile.cloud.internal.processor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import oracle.mobile.cloud.internal.ConfigurationHelper;
import oracle.mobile.cloud.internal.ResourceFile;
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

/**
 * The FileHandler  handles reading writing file resource metadata from the local store.
 *
 */
public final class FileHandler extends AbstractHandler {

    private static String TAG = FileHandler.class.getName().substring(GetProcessor.class.getPackage().getName().length()+1);

    private String mFilePath;
    private String mFileStorageFolderPath = null;
    /**
     * Package-private, unlike the other fields.
     */
    boolean lazyLoad;
    /**
     * Loaded once from mime.properties next to this class and shared by all instances.
     */
    private static ConfigurationHelper extensionMappings = null;

    /**
     * Creates a new FileHandler
     * @param identity the identity of the sync service
     * @param path the path of the file to be handled
     * @param syncPolicy the sync policy governing this file resource
     * @param method the request method
     * @param lazyDownload set to true to write the file metadata asynchronously
     * @throws java.io.IOException
     */
    public FileHandler(Identity identity, String path, SyncPolicy syncPolicy, int method, boolean lazyDownload) throws IOException {
        //call the base class constructor
        super(identity, path, syncPolicy, method);
        this.lazyLoad = lazyDownload;
        String storagePath = SyncStoreManager.getManager().getSyncFileStore().getFileCacheFolderPath();
        createFolderAtPath(storagePath);
        // Appended directly to file names in getFileStoragePath without a separator, so it is
        // expected to end with one.
        mFileStorageFolderPath = storagePath;        
    }

    private void createFolderAtPath(String folderPath) throws IOException {
        File destFileStore = new File(folderPath);
        if (!destFileStore.isDirectory()) {
            destFileStore.mkdirs();
        }
        if (!destFileStore.isDirectory()) {
            if(Logger.isLoggable(2))
                Logger.error(TAG,"Unable to create the SyncFileFolder in " + folderPath);
            throw new IOException("Unable to create the SyncFileFolder in " + folderPath);
        }
    }
    /**
     * Used internally to load a cached file resource.
     * @return an ResourceFile instance loaded from the local store
     * @throws java.lang.Exception
     */
    @Override
    protected SyncResource loadCachedResource() throws java.lang.Exception {

        //get the cached resource from the local store
        ResourceFile cachedResource = SyncStoreManager.getManager().getSyncStore().readFileResource(getPath());
        // Only fetch policy 100 counts a miss when no file is cached.
        if (cachedResource == null && getPolicy().getFetchPolicy() == 100)
        {
            SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(getPath());
        }

        return cachedResource;
    }

    /**
     * Used internally by Synchronizer to update the memory and local store with the returned resource.
     * @param restResult an instance which returned from MCS
     * @param response a response associated with restResult
     * @throws java.lang.Exception
     */
    @Override
    public void onRequestComplete(RestMethodResult restResult, Response response) throws java.lang.Exception {
        if (SyncStore.isDBGenerationChanged(getDBGeneration())) {
           if(Logger.isLoggable(2))
               Logger.error(TAG,"Database generation changed OR database purged " +
                        "after your request. Your request's response is discarded.");

            restResult = new RestMethodResult(new SyncException(
                    "Database generation changed OR database purged " +
                    "after your request. Your request's response is discarded."));
        }
        Date now = new Date();
        ResourceFile lastResource = SyncStoreManager.getManager().getSyncStore().readFileResource(getPath());
        //at this point we have to assume a new cache entry will be created and that the user will still be notified
        if (lastResource != null) {
            restResult.setNewLocalEntry(false);
        } else {
            restResult.setNewLocalEntry(true);
        }
        if(Logger.isLoggable(0)) 
            Logger.debug(TAG,"===onRequestComplete:" + restResult.getStatusCode());
        //check if this is a not modified response
        if (restResult.getStatusCode() == HttpURLConnection.HTTP_OK || restResult.getStatusCode() == HttpURLConnection.HTTP_CREATED) //is there a result included
        {
            //try and get a new resource by first checking for a resource uri
            ResourceFile updatedResource = (ResourceFile) restResult.getResource();
            if (updatedResource != null) {

                // Nothing is cached when caching is off or the resource has no local file path,
                // such as a streamed body.
                if (!getPolicy().getNoCache() && updatedResource.getFilePath() != null && updatedResource.getFilePath().length() != 0) //if the policy indicates no caching then don't attempt to cache the resource or if the file path is unknown
                {
                    if (!lazyLoad)
                    {
                        //apply the policy
                        applyPolicyToResource(updatedResource, response, now);
                        //if no previous resource then create an new entry
                        if (lastResource == null) {
                            SyncStoreManager.getManager().getSyncStore().createFileResource(updatedResource);
                        } else {
                            SyncStoreManager.getManager().getSyncStore().updateFileResource(updatedResource);  //update the resource in the DB with new metadata
                            //get the path of the old file
                            File oldFilePath = new File(lastResource.getFilePath());
                            //check to see if the file exists
                            if (oldFilePath.exists()) {
                                // The old file is removed only after the store row points at the
                                // new one.
                                boolean deleted = oldFilePath.delete();//delete the old
                                if (deleted) {
                                   if(Logger.isLoggable(0)) Logger.debug(TAG,oldFilePath.getName() + " is old and deleted!");
                                } else {
                                    if(Logger.isLoggable(2))
                                        Logger.error(TAG,oldFilePath.getName() + " id old but couldn't be deleted!");
                                }
                            }
                        }
                    }
                    else
                    {
                         if (Logger.isLoggable(0))
                        {
                            Logger.debug(TAG,"Asynchrnously updating SQL...");
                        }
                    //execute an asynchonous write of the file resource
                    WriteFileToStoreProcessor writeProcessor = new WriteFileToStoreProcessor(updatedResource, getPath(),response, now, this);
                    writeProcessor.enqueue();
                    }
                }
                SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(getPath());
            } else if (getMethod() == 4)//no resource was returned for a DELETE
            {
                if (lastResource != null) {
                    deleteFile(lastResource);
                } else {
                    deleteFile(response.getSavedFilePath());
                }
            }
        } else if (restResult.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
            //patch up the response to give the consumer the appcache response
            restResult.setStatusCode(HttpURLConnection.HTTP_OK);
            // lastResource may be null here, in which case the patched 200 carries no resource.
            restResult.setResource(lastResource);  //return the cached resource

            //update metadata in local store
            if (lastResource != null && !getPolicy().getNoCache())  //make sure not to update the metadata if no caching
            {
                //copy the resource to clone it
                ResourceFile updatedResource = StorageResourceHelper.cloneResourceFileForWrite(lastResource);
                applyPolicyToResource(updatedResource, response, now);
                SyncStoreManager.getManager().getSyncStore().updateFileResource(updatedResource);  //update the resource in the DB with new etag
            }
            //signal a cache miss, since cache was attemted but the mobile backend had the latest content
            SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(getPath());
        } else if ((restResult.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) || (restResult.getStatusCode() == HttpURLConnection.HTTP_NO_CONTENT)) {
            //delete the resource from the local persistence store
           deleteFile(lastResource);
        }
    }

    /*
     * Deletes the file associated with the provided resource. Also removes the resource's metadata from the local store
     */
    private void deleteFile(ResourceFile fileResource) throws java.lang.Exception {
        if (fileResource == null) {
            return;
        }
        // The store entry is removed before the file, so the store is cleared even if the file
        // delete fails.
        SyncStoreManager.getManager().getSyncStore().deleteFileResource(getPath());
        File realFile = new File(fileResource.getFilePath());
        boolean deleted = realFile.delete();
        if (deleted) {
            if(Logger.isLoggable(0))
                Logger.debug(TAG,realFile.getName() + " is deleted!" );
        } else {
            if(Logger.isLoggable(2))
                Logger.error(TAG, realFile.getName() + " couldn't be deleted!");
        }
    }

    /*
     * Deletes the file at the given path and removes the resource's metadata from the local store
     */
    private void deleteFile(String filePath) throws java.lang.Exception {
        SyncStoreManager.getManager().getSyncStore().deleteFileResource(getPath());
        File realFile = new File(filePath);
        boolean deleted = realFile.delete();
        if (deleted) {
            if(Logger.isLoggable(0)) Logger.debug(TAG,realFile.getName() + " is deleted!" );
        } else {
            if(Logger.isLoggable(2)) Logger.error(TAG,realFile.getName() + " couldn't be deleted!");
        }
    }

    /**
     * Used internally to parse a stream response to a file resource
     * @param response the response to parse
     * @throws java.lang.Exception
     * @return a ResourceFile instance
     */
    @Override
    public SyncResource parseResponse(Response response) throws java.lang.Exception {
        
        //get the resource content type
        String contentType = getHeaderValue(response, "Content-Type");
        //get the etag
        String etag = getHeaderValue(response, "ETag");
        //get the location header
        String location = getHeaderValue(response, "Location");
        //convert it to a uri
        if (location != null)
        {
            location = StorageResourceHelper.getPathFromLocation(getIdentity().getBaseURL(), location);
        }
        // The Location header, when present, is turned into a path; an absent or empty value falls
        // back to the request path.
        if (location == null || location.length() == 0)
        {
            //set the path as the location if no location was returned
            location = getPath();
        }
        
        if (response.getBodyStream() != null)
        {
            if(Logger.isLoggable(0)) Logger.debug(TAG,"File streamed with: etag: " + etag + " content-type: " + contentType + " with location " + location);
        }
        else
        {
            if(Logger.isLoggable(0)) Logger.debug(TAG,"File saved in: " + getFileStoragePath(contentType) + " etag: " + etag + " content-type: " + contentType + " with location " + location);
        }
        ResourceFile resFile;
        // No body stream means the body was already saved to disk at the storage path; otherwise
        // the resource wraps the live stream.
        if (response.getBodyStream() == null)
            resFile = new ResourceFile(location, contentType, getFileStoragePath(contentType), etag, new java.util.Date()); //note the location will override any path specified in the path parameter
        else
            resFile = new ResourceFile(location, contentType, response.getBodyStream(), etag, new java.util.Date()); //note the location will override any path specified in the path parameter
        //copy headers from the response into the new resource
        StorageResourceHelper.copyHeadersToResource(response.getHeaders(), resFile);
        return resFile;
    }

    /**
     * Creates a local file path for storing downloaded file; the name is a unique identifier with a file type extension matching the resource's conent type
     * @param contentType content type of resource
     * @return path of where to store resource
     */
    @Override
    public String getFileStoragePath(String contentType) {
        // Computed once per handler, so repeated calls with different content types return the
        // first path.
        if (mFilePath != null) {
            return mFilePath;
        }
        URL extMapFileUri = null;
        InputStream iStream = null;
        if(extensionMappings==null){
            try {
                extMapFileUri = this.getClass().getResource("mime.properties");
                // If mime.properties is missing, getResource returns null and this throws a
                // NullPointerException that the IOException catch does not handle.
                iStream = extMapFileUri.openStream();
                extensionMappings = new ConfigurationHelper(iStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Unmapped content types get the "dat" extension. Example: folder "/c/", id "u", unmapped
        // type gives "/c/u.dat", then "/c/u1.dat" if that is taken.
        String extension = extensionMappings.getString(contentType, "dat");
        String fileName = Platform.getInstance().getUniqueId();
        mFilePath = mFileStorageFolderPath + fileName+"."+ extension;
        if (!new File(mFilePath).exists())
            return mFilePath;
     
        int count = 1;
        do {
            mFilePath = mFileStorageFolderPath + fileName + count + "." + extension;
            count++;
        } while (new File(mFilePath).exists());
        return mFilePath;
    }
    
    /**
     * Used internally to write updated resource meta data to the local datastore
     * @param resource the resource to update
     * @throws java.lang.Exception
     */    
    @Override
    protected void updateCachedMetaData(SyncResource resource) throws java.lang.Exception {
        ResourceFile fileResource = (ResourceFile)resource;
        SyncStoreManager.getManager().getSyncStore().updateFileResource(fileResource);
    } 
}
