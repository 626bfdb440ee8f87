/*
 * Sends a request with method code 3 to a single resource, whose body is either a serialized
 * ResourceObject or a caller-supplied stream. It is never served from cache, and it adds If-Match
 * from the object's ETag or else from the cached copy.
 */
package oracle.mobile.cloud.internal.processor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.auth.Identity;
import oracle.mobile.cloud.internal.rest.RestMethodResult;
import oracle.mobile.cloud.internal.storage.StorageResourceHelper;

import org.json.JSONException;

public class PutProcessor extends AbstractRestProcessor {

	private static String TAG = PutProcessor.class.getName().substring(PostProcessor.class.getPackage().getName().length()+1);
	private String etag = null;
	
	public PutProcessor(Identity identity, ResourceObject postObject, SyncPolicy policy, int resourceKind) throws JSONException, IOException{
		// The target path is the object's own URI, and the object's ETag is kept for setHeaders.
		super(identity, postObject.getClass(), postObject.getUri(), policy, StorageResourceHelper.serializeResourceObject(postObject), 3, resourceKind);
		this.etag = postObject.getETag();
	}
	
	public PutProcessor(Identity identity, String resourcePath, InputStream inputStream, SyncPolicy policy) throws IOException{
		// Stream variant; etag stays null, so If-Match can only come from the cached resource.
		super(identity, null, resourcePath, policy, inputStream, 3, ResourceKind.ResourceKindUnknown);
	}
	
	@Override
	protected RestMethodResult serviceFromCache() throws Exception {
		return null;
	}

	@Override
	protected void setHeaders(Map headers) throws Exception {
		// The object's ETag takes precedence over the cached ETag, and no header is added when
		// both are null or empty.
		if (this.etag != null && this.etag.length() != 0){
			headers.put("If-Match", this.etag);
		}else{
			AbstractHandler h = getHandler();
			SyncResource cachedResource = (h!=null?h.getCachedResource():null);
			String ifMatch = (cachedResource!=null?cachedResource.getETag():null);
			if (ifMatch != null && ifMatch.length() != 0){
				headers.put("If-Match", ifMatch);
			}
		}

	}

}
