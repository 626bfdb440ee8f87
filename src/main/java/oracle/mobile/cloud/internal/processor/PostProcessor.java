/*
 * Sends a request with a body, either serialized from a ResourceObject or taken from a stream,
 * passing method code 2. It is never served from cache. When the body came from an object, that
 * object's ETag is used for the If-Match header.
 */
package oracle.mobile.cloud.internal.processor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.auth.Identity;
import oracle.mobile.cloud.internal.rest.RestMethodResult;
import oracle.mobile.cloud.internal.storage.StorageResourceHelper;

import org.json.JSONException;

public class PostProcessor extends AbstractRestProcessor {

	private static String TAG = PostProcessor.class.getName().substring(PostProcessor.class.getPackage().getName().length()+1);
	private String etag = null;
	
	public PostProcessor(Identity identity, ResourceObject postObject, String path, SyncPolicy policy, int resourceKind) throws JSONException, IOException{
		// The body is the serialized object, and its ETag is kept for setHeaders.
		super(identity, postObject.getClass(), path, policy, StorageResourceHelper.serializeResourceObject(postObject), 2, resourceKind);
		this.etag = postObject.getETag();
	}
	
	public PostProcessor(Identity identity, String resourcePath, InputStream inputStream, SyncPolicy policy) throws IOException{
		// Stream variant with no object class and an unknown kind; etag stays null, so only a
		// cached ETag can supply If-Match.
		super(identity, null, resourcePath, policy, inputStream, 2, ResourceKind.ResourceKindUnknown);
	}
	
	public PostProcessor(Identity identity, Class objectClass, String resourcePath, InputStream inputStream, SyncPolicy policy, int resourceKind) throws IOException{
		super(identity, objectClass, resourcePath, policy, inputStream, 2, resourceKind);
	}

	@Override
	protected RestMethodResult serviceFromCache() throws Exception {
		return null;
	}

	@Override
	protected void setHeaders(Map headers) throws Exception {
		// The object's own ETag wins; otherwise the cached resource's ETag is used, but only when
		// that resource is a ResourceFile or ResourceObject.
		if (this.etag != null && this.etag.length() != 0){
			headers.put("If-Match", this.etag);
		}else{
			AbstractHandler h = getHandler();
			SyncResource cachedResource = (h!=null?h.getCachedResource():null);
			String ifMatch = null;
			if(cachedResource != null){
				if ((cachedResource instanceof ResourceFile) || (cachedResource instanceof ResourceObject)){
					ifMatch = cachedResource.getETag();
				}
			}
			// Nothing is sent when no non-empty ETag was found.
			if (ifMatch != null && ifMatch.length() != 0){
				headers.put("If-Match", ifMatch);
			}
		}

	}

}
