/*
 * Runs a read request for a resource and can then resolve some of the links in the response by
 * fetching them in batches before the caller is notified. serviceFromCache and setHeaders shape
 * the request from the handler's cached copy. completeRequest decides whether expansion applies,
 * gathers the links and resets linkIndex, then hands off to processExpansion. Each round fills one
 * batch with child GetProcessors for links whose names are in expansions and sends it. The child
 * callbacks share batchCount, and the last one to finish starts the next round. When the links run
 * out, or a round adds no request, the parent is completed through super.completeRequest.
 */
package oracle.mobile.cloud.internal.processor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.mobile.cloud.SynchronizerSettings;
import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceLink;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.auth.Identity;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.rest.BatchHelper;
import oracle.mobile.cloud.internal.rest.Request;
import oracle.mobile.cloud.internal.rest.RestMethodResult;
import oracle.mobile.cloud.internal.rest.RestWorker;

public class GetProcessor extends AbstractRestProcessor {

	/**
	 * Class name without its package prefix; the +1 also drops the separating dot, leaving
	 * "GetProcessor".
	 */
	private static String TAG = GetProcessor.class.getName().substring(GetProcessor.class.getPackage().getName().length()+1);
	
	/**
	 * Link names to resolve; a link matches only when its name compares exactly equal to an entry,
	 * and an empty list turns expansion off entirely.
	 */
	private List expansions = new ArrayList();
	/**
	 * Child requests of the current batch still awaiting their callback; it is reset each round
	 * and counted down by each child callback.
	 */
	private int batchCount = 0;
	/**
	 * Position in the link list, kept across rounds so each batch resumes where the previous one
	 * stopped.
	 */
	private int linkIndex = 0;
	
	public GetProcessor(Identity identity, Class objectClass, String resourcePath, SyncPolicy policy, int resourceKind, boolean lazyLoad, String savePath) throws IOException{
		super(identity, objectClass, resourcePath, policy, 1, resourceKind, lazyLoad, savePath);
	}
	
	public GetProcessor(Identity identity, String resourcePath, SyncPolicy policy, boolean lazyLoad, String savePath) throws IOException{
		super(identity, null, resourcePath, policy, 1, ResourceKind.ResourceKindUnknown, lazyLoad, savePath);
	}
	
	@Override
	protected RestMethodResult serviceFromCache() throws Exception {
		// With a handler, the handler decides; otherwise an empty OK result is returned under
		// fetch policy 100, or under 102 while the worker is offline, and null in every other
		// case.
		AbstractHandler h = getHandler();
		if (h != null){
			return h.serviceFromCache();
		}else {
			int fetchPolicy = getPolicy().getFetchPolicy();
			if (fetchPolicy == 100 || (fetchPolicy == 102 && RestWorker.getWorker().getIsOffline())){
				return new RestMethodResult(HttpURLConnection.HTTP_OK, (SyncResource)null);
			}else{
				return null;
			}
		}
	}
	
	@Override
	protected void completeRequest(RestMethodResult methodResult){
		boolean needProcess = true;
		String errorMessage = methodResult.getErrorMessage();
		Object obj = methodResult.getResource();
		// Expansion is skipped when no names are configured, when the body is neither an object
		// nor a collection, or when the result carries an error message or exception.
		if (expansions.size() == 0 || !((obj instanceof ResourceObject) || (obj instanceof ResourceCollection))|| (errorMessage != null && errorMessage.length() != 0) || methodResult.getException() != null){
			//needn't process expansion
			needProcess = false;
		}
		if(!needProcess){
			super.completeRequest(methodResult); 
		}else{
			// For a collection, the collection's own links come first, followed by each member's
			// links in order; members are cast to ResourceObject.
			List links = null;
			if (obj instanceof ResourceObject){
				links = ((ResourceObject)obj).getLinks();
			}
			else if (obj instanceof ResourceCollection){
				ResourceCollection r = (ResourceCollection) obj;
				links = new ArrayList();
				links.addAll(r.getLinks());
				List objects = r.getObjects();
				for (int i=0; i<objects.size(); i++){
					links.addAll(((ResourceObject)objects.get(i)).getLinks());
				}
			}
			// Must be reset before the first round, since the field is shared with any earlier
			// response handled by this instance.
			linkIndex = 0;
			try {
				processExpansion(methodResult, links);
			} catch (Exception e) {
				// A failure while expanding is logged and the parent completes without the
				// expansions.
				Logger.error(TAG, "Exception processing expansions, ignoring", e);
				super.completeRequest(methodResult);
			}
		}
	}
	
	private void processExpansion(final RestMethodResult result, final  List links) throws Exception{
		if(Logger.isLoggable(0))Logger.debug(TAG, "[processExpansion] start");
		
		// Ends the chain of rounds: with every link visited, the parent result is completed once.
		if(linkIndex >= links.size()){
			super.completeRequest(result);
			return;
		}
		
		//process the links one by one: create a GetProcessor and callback per expanded link and add it to the batch
		SynchronizerSettings ssSettings = SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings();
		// Child requests use an identity built from the worker settings, not this processor's
		// identity.
		Identity identity = new Identity(ssSettings.getTenantName(), ssSettings.getUsername(), ssSettings.getPassword(), ssSettings.getAppId(), ssSettings.getBaseURL());
		BatchHelper batchHelper = BatchHelper.createBatchHelper(identity);
		
		batchCount = 0;
		while (linkIndex < links.size() &&  !batchHelper.isBatchFull()){
			final ResourceLink link = (ResourceLink)links.get(linkIndex);
			//check if in expanded names
			boolean isMatch = false;
			for (int index = 0; index<expansions.size(); index++){
				String value = (String)expansions.get(index);
				if (link.getName().compareTo(value)==0){
					isMatch = true;
					break;
				}
			}
			// Labelled block so that a failure to build one child only skips that link; linkIndex
			// still advances below.
			expand: if (isMatch){
				RestProcessorCallback childCallback = new RestProcessorCallback() {
					
					@Override
					public void onComplete(Object processor, RestMethodResult methodResult)
							throws Exception {
						// Failed children also count down, so a round still finishes; whichever
						// child brings the count to zero triggers the next round.
						batchCount = batchCount - 1;
						String message = methodResult.getErrorMessage();
						Exception e = methodResult.getException();
						if ((message == null || message.length() == 0) && e== null){
							//no error
							SyncResource res = methodResult.getResource();
							// On success, the child's resource is stored on the link itself, so
							// the parent result carries it through its links.
							link.setResolvedResource(res);
						}else{
							//has error
							if (message != null){
								if (Logger.isLoggable(2))Logger.error(TAG, "batch error===" + message);
							}
							if (e != null){
								if (Logger.isLoggable(2))Logger.error(TAG, "batch exception===" + e);
							}
						}
						if (batchCount == 0){
							processExpansion(result, links);
						}
					}
				};
				GetProcessor p = null;
				try {
					p = new GetProcessor(identity, link.getUri(), getPolicy(), SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().isLazyPersistence(), null);
				} catch (IOException e) {
					if (Logger.isLoggable(2))Logger.error(TAG, "expend batching: " + e);
					break expand;
				}
				p.setCustomHeaders(getCustomHeaders());
				
				Request request = null;
				try {
					request = p.getRequest();
				} catch (Exception e) {
					if (Logger.isLoggable(2))Logger.error(TAG, "expend batching: " + e);
					break expand;
				}
				p.setRestProcessorCallback(childCallback);
				// Only requests the batch accepts are counted, which keeps batchCount equal to the
				// number of callbacks to expect.
				if (batchHelper.addRequest(request, p.getRestClientCallback())){
					batchCount = batchCount + 1;
				}
			}
			linkIndex = linkIndex + 1;
		}
		
		// With nothing queued (for example, no remaining link name matched), the batch is not sent
		// and the parent completes at once, so it is never left waiting.
		if(batchCount > 0){
			if(Logger.isLoggable(0))Logger.debug(TAG, "[processExpansion]start batch size=" + batchCount);
			batchHelper.sendBatchRequest();
		}else{
			super.completeRequest(result);
		}
	}
	
	@Override
	protected void setHeaders(Map headers) throws Exception {
		AbstractHandler h = getHandler();
		SyncResource cachedResource = (h!=null?h.getCachedResource():null);
		String ifNoneMatch = (cachedResource!=null?cachedResource.getETag():null);
		
		// A conditional If-None-Match is sent only when a cached resource has a non-empty ETag.
		if (ifNoneMatch != null && ifNoneMatch.length() != 0){
			headers.put("If-None-Match", ifNoneMatch);
		}
	}

}
