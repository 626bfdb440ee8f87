/*
 * Sends a request built from a caller-supplied stream, passing method code 5 and an unknown
 * resource kind. It is never answered from cache, and it adds an If-Match header when an ETag is
 * available.
 */
package oracle.mobile.cloud.internal.processor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.auth.Identity;
import oracle.mobile.cloud.internal.rest.RestMethodResult;

public class PatchProcessor extends AbstractRestProcessor {

	private static String TAG = PatchProcessor.class.getName().substring(PostProcessor.class.getPackage().getName().length()+1);
	private String etag = null;
	
	public PatchProcessor(Identity identity, String resourcePath, InputStream inputStream, SyncPolicy policy) throws IOException{
		super(identity, null, resourcePath, policy, inputStream, 5, ResourceKind.ResourceKindUnknown);
	}
	
	@Override
	protected RestMethodResult serviceFromCache() throws Exception {
		return null;
	}

	@Override
	protected void setHeaders(Map headers) throws Exception {
		// The etag field takes precedence; the cached resource's ETag is used only when the field
		// is null or empty, and no header is added if neither has a value.
		if (etag != null && etag.length() != 0){
			headers.put("If-Match", etag);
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
