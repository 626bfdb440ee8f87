package oracle.mobile.cloud.internal.processor;

import java.io.OutputStream;

import oracle.mobile.cloud.internal.rest.RestMethodResult;

/**
 * Told by a processor of its result, of download progress and when its request body is wanted.
 */
public abstract class RestProcessorCallback {

    public abstract void onComplete(Object sender, RestMethodResult result) throws Exception;

    public void onFileDownloadProgressUpdate(long bytesReceived, long totalExpectedBytes) {
    }

    /**
     * Closes the stream, so the request goes with an empty body.
     */
    public void onPopulateBodyStream(OutputStream bodyStream) throws Exception {
        // An override that writes a body must close the stream itself, as this default does.
        bodyStream.close();
    }
}
