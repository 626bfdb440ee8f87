package oracle.mobile.cloud.internal.rest;

import java.io.OutputStream;
import java.util.Map;

/**
 * Told by the RestClient of a request's progress: its headers, download progress, the body to
 * write and the final Response.
 */
public interface RestClientCallback {

    /**
     * This method declares no exception, so an implementation must handle its own checked ones.
     */
    void onComplete(Response response);

    void onHeadersDownloaded(int statusCode, Map headers) throws Exception;

    void onFileDownloadProgressUpdate(long current, long total) throws Exception;

    void onPopulateBodyStream(OutputStream toWriteTo) throws Exception;
}
