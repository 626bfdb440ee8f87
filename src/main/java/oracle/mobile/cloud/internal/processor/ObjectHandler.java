/*
 * Manages the local store for a resource that is a single object. parseResponse turns the JSON
 * body into a ResourceObject. onRequestComplete then acts on the status code: on 200 or 201 it
 * creates or updates the stored copy (directly, or through a queued WriteObjectToStoreProcessor
 * when lazyLoad is set). A 304 is answered from the stored copy and its expiry is refreshed. A
 * 404, or an empty body for method code 4, deletes the stored copy. Every store access goes
 * through the SyncStore from SyncStoreManager.
 */
package oracle.mobile.cloud.internal.processor;

import java.net.HttpURLConnection;
import java.util.Date;

import oracle.mobile.cloud.internal.JsonResourceObject;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncException;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.auth.Identity;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.rest.Response;
import oracle.mobile.cloud.internal.rest.RestMethodResult;
import oracle.mobile.cloud.internal.storage.StorageResourceHelper;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class ObjectHandler extends AbstractHandler {

	private static String TAG = ObjectHandler.class.getName().substring(GetProcessor.class.getPackage().getName().length()+1);
	
	private Class objectClass;
	/**
	 * When true, successful responses are written to the store asynchronously instead of inline.
	 */
	boolean lazyLoad;
	
	public ObjectHandler(Identity id, Class objectClass, String resourcePath, SyncPolicy policy, int httpMethod, boolean lazyLoad){
		super(id, resourcePath, policy, httpMethod);
		this.objectClass = objectClass;
		this.lazyLoad = lazyLoad;
	}
	
	public SyncResource loadCachedResource() throws Exception{
		// A missing object counts as a cache miss only under fetch policy 100.
		ResourceObject r = SyncStoreManager.getManager().getSyncStore().readResourceObject(this.getPath(), this.objectClass);
		if (r == null && getPolicy().getFetchPolicy() == 100) {
			SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(this.getPath());
		}
		return r;
	}
	
	/**
	 * Updates the local store according to the status of the completed request.
	 */
	public void onRequestComplete(RestMethodResult result, Response response) throws Exception{
		Logger.debug(TAG, "Enter Object onRequestComplete");

		if (Logger.isLoggable(0))Logger.debug(TAG, "Enter Object onRequestComplete");
		
		// Reassigning the parameter affects only this method: the remaining steps act on the
		// SyncException result, while the caller's result object is left untouched.
		if(SyncStore.isDBGenerationChanged(getDBGeneration())){
			if (Logger.isLoggable(1))Logger.info(TAG, "Database generation changed OR database purged after your request. Your request's response is discarded.");
			result = new RestMethodResult(new SyncException("Database generation changed OR database purged after your request. Your request's response is discarded."));
		}
		
		Date now = new Date();
		
		//check the object exist in cache
		ResourceObject obj = SyncStoreManager.getManager().getSyncStore().readResourceObject(this.getPath(), this.objectClass);
		if(obj != null){			
			result.setNewLocalEntry(false);
		}
		else{			
			result.setNewLocalEntry(true);
		}
		
		
		if (result.getStatusCode() == HttpURLConnection.HTTP_OK || result.getStatusCode() == HttpURLConnection.HTTP_CREATED){
			ResourceObject resourceObject =(ResourceObject) result.getResource();
			if (resourceObject != null){
				//check no cache
				if(!getPolicy().getNoCache()){
					if(!lazyLoad){
						// Policy is applied first, then the write is keyed by the resource's own
						// URI, which can differ from this handler's path.
						applyPolicyToResource(resourceObject, response, now);
						obj = SyncStoreManager.getManager().getSyncStore().readResourceObject(resourceObject.getUri(), this.objectClass);
						if (obj == null){
							SyncStoreManager.getManager().getSyncStore().createResourceObject(resourceObject, resourceObject.getUri());
						}else{
							SyncStoreManager.getManager().getSyncStore().updateResourceObject(resourceObject, resourceObject.getUri());
						}
						//update child collection
						Object res = SyncStoreManager.getManager().getSyncStore().readResourceCollection(
									this.getPath(), resourceObject.getClass(), false );
						if (res != null){ 
							SyncStoreManager.getManager().getSyncStore().updateResourceObject(resourceObject, resourceObject.getUri());
						}
						
					}else{
						if(Logger.isLoggable(0))Logger.debug(TAG, "Asynchrnously updating SQL...");
						// Passes this handler along so the deferred write has the same context as
						// the inline branch.
						WriteObjectToStoreProcessor processor = new WriteObjectToStoreProcessor(resourceObject, this.getPath(), this.objectClass, response, now, this);
						processor.enqueue();
					}
				}
				// Runs whenever a body came back, regardless of the noCache or lazyLoad branch
				// taken.
				SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(this.getPath());
			}
			//no content returned on delete
			else if(getMethod() == 4){
				SyncStoreManager.getManager().getSyncStore().deleteResourceObject(this.getPath());
			}
		}
		//no modified
		else if((result.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED)){
			// A 304 is rewritten as 200 with the stored object as its body; if nothing is stored,
			// the resource is null.
			result.setStatusCode(HttpURLConnection.HTTP_OK);
			result.setResource(obj);
			if(obj != null){
				//do not update the expiry date when policy specify no-cache
				if(!getPolicy().getNoCache()){
					// Expiry is reset on the object from cloneForWrite, which is then written back
					// at its URI.
					ResourceObject res = obj.cloneForWrite();
						
					//reset the resource expiry date
					applyPolicyToResource(res, response, now);
					SyncStoreManager.getManager().getSyncStore().updateResourceObject(res, res.getUri());
				}
			}
			SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(this.getPath());
		}
		else if(result.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND){
			// A 404 drops any stored copy at this path.
			SyncStoreManager.getManager().getSyncStore().deleteResourceObject(this.getPath());
		}
	}
	
	/**
	 * Parses the cloud response and returns a resource.
	 */
	public SyncResource parseResponse(Response response) throws Exception {
		String responseString = response.getResponseString();
		JSONTokener tokener = new JSONTokener(responseString);
		// The first JSON value is cast to JSONObject below, so a top-level array or scalar causes
		// a ClassCastException.
		Object json = tokener.nextValue();
		Date now = new Date();
		ResourceObject resourceObject = StorageResourceHelper.createResourceObjectFromJSon(getIdentity().getBaseURL(), objectClass, (JSONObject)json, now, response);
		// For the ADFbc and MCS formats, the raw response text is also kept on JSON-backed
		// objects.
		if (resourceObject instanceof JsonResourceObject && (this.getResourceFormat() == ResourceFormat_ADFbc || this.getResourceFormat() == ResourceFormat_MCS)){
			((JsonResourceObject)resourceObject).setJson(responseString);
		}
		return resourceObject;
	}

	/**
	 * Metadata is saved by rewriting the whole object at its URI.
	 */
	protected void updateCachedMetaData(SyncResource resource) throws Exception {
		SyncStoreManager.getManager().getSyncStore().updateResourceObject((ResourceObject)resource, resource.getUri());
	}
	
	
	
}
