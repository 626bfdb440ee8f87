package oracle.mobile.cloud.internal;

import java.io.OutputStream;

/**
 * Callbacks for Synchronizer
 */
public abstract class SynchronizerRequestCallback {
    /**
     * All callbacks default to no-ops, so subclasses override only the ones they need.
     */
    public void onSuccess(SyncResource resource, int statusCode) {
    }

    public void onSuccess(String responseString, int statusCode) {
    }

    public void onError(SyncError error) {
    }

    // Error callback that carries a resource along with the response code.
    public void onError(final SyncResource syncResource, final int httpResponseCode) {
    }

    /**
     * Callback for progress information for file download operation.
     * Needs to be overridden to use the progress information.
     */
    public void onFileDownloadProgressUpdate(long bytesRead, long totalBytes) {
    }

    /**
     * Callback for customized request body.
     * Needs to be overridden to provide customized request body.
     */
    public void onPopulateBodyStream(OutputStream bodyStream) throws Exception {
        // Just close the stream if no body is provided.
        bodyStream.close();
    }
}
