package oracle.mobile.cloud.internal.processor;

import java.io.IOException;
import java.util.Map;

import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.auth.Identity;
import oracle.mobile.cloud.internal.rest.RestMethodResult;

/**
 * DeleteProcessor specializes AbstractRestProcessor  for HTTP DELETE processing, and adds handling for the if-match header.
 */
public class DeleteProcessor extends AbstractRestProcessor {

    private static String TAG = DeleteProcessor.class.getName().
            substring(PostProcessor.class.getPackage().getName().length() + 1);
    /**
     * Taken from the object when one is given; otherwise setHeaders falls back to the locally
     * cached resource.
     */
    private String etag = null;

    /**
     * Constructor takes an identity, a resource object, sync policy and resource kind
     *
     * @param identity an identity object
     * @param obj the resource object to delete
     * @param requestPolicy a sync policy to be used for this delete
     * @param resourceKind the kind of the resource
     * @throws IOException an IO exception if there are file system issues
     */
    public DeleteProcessor(Identity identity, ResourceObject obj, SyncPolicy requestPolicy, int resourceKind) throws IOException {
        //call the base class AbstractRestProcessor constructor
        super(identity, obj.getClass(), obj.getUri(), requestPolicy, 4, resourceKind);
        etag = obj.getETag();
    }

    /**
     * Constructor takes an identity, remote URI string, and sync
     * policy. This constructor is used when there is no resource object
     * available.
     *
     * @param identity an identity object
     * @param resourceUri a uri string of the resource to delete
     * @param requestPolicy a sync policy to be used for this delete
     * @throws IOException an IO exception if there are file system issues
     */
    public DeleteProcessor(Identity identity, String resourceUri, SyncPolicy requestPolicy) throws IOException {

        //call the base class AbstractRestProcessor constructor
        super(identity, null, resourceUri, requestPolicy, 4, ResourceKind.ResourceKindUnknown);
    }

    /**
     * Overrides the AbstractRestProcessor implementation to return null ,
     * indicating no data was returned by the cache
     *
     * @return null indicating no data was returned by the cache
     * @throws java.lang.Exception
     */
    @Override
    protected RestMethodResult serviceFromCache() throws java.lang.Exception {
        // Deletes always go to the server; nothing is answered from the cache.
        return null;
    }

    @Override
    protected void setHeaders(Map headers) throws
            java.lang.Exception {

        //use the ETag of the resource, or else of the locally stored resource, as the 
        //If-Match header in the HTTP DELETE request
        if (etag != null && etag.length() != 0) {
            // If-Match makes the server reject the delete when its copy changed since this ETag.
            // With no ETag from either source, the header is left out and the delete is
            // unconditional.
            headers.put("If-Match", etag);

        } else {
            AbstractHandler handler = getHandler();
            SyncResource cachedResource = (handler != null)
                    ? handler.getCachedResource() : null;
            String localETag = cachedResource != null ? cachedResource.getETag() : null;
            if (localETag != null && localETag.length() != 0) {
           
                headers.put("If-Match", localETag);
            }            
        }
    }
}
