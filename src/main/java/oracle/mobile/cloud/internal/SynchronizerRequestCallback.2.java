package oracle.mobile.cloud.internal;

import java.io.OutputStream;

/**
 * Provides callback functionality for clients to handle request errors.
 * 
 */
public abstract class SynchronizerRequestCallback
{

    /**
     * Called when a resource was successfully created on a server.
     * 
     * @param result Object which was created and uploaded to a resource collection specified 
     * by resourcePath parameter on a server.
     * @param status HTTP status code. Success code returned by a server can be of range 2xx.
     */
    public void onSuccess(SyncResource result, int status) // for create
    {

    }

    /**
     * Called when a request to the server was successful.
     * 
     * @param responseBody Response body returned by the server upon successful request. 
     * For operations which do not automatically parse the server response, the response body 
     * may be obtained by a callback.
     * @param status HTTP status code. Success code returned by a server can be of range 2xx.
     */
    public void onSuccess(String responseBody, int status) // for other operation
    {
    }

    /**
     * Called when a request to the server failed.
     * 
     * @param error An object which represents an Error which happened during sync. 
     */
    public void onError(SyncError error) 
    {

    }

    /**
     * Called when a request to the server failed.
     * 
     * @param result The original object used in a requst for which error happened.
     * @param status HTTP status code of the error.
     */
    public void onError(SyncResource result, int status)
    {
    }

    /**
     * Called during the file download.
     * 
     * @param currentBytes Number of bytes already fetched from the server.
     * @param totalExpected Total number of bytes which will be returned by the server.
     */
    public void onFileDownloadProgressUpdate(long currentBytes, long totalExpected)
    {
    }

    /**
     * Called when a file resource is uploaded to a server in request body. 
     * 
     * The client or a derived class of SynchronizerRequestCallback must override this
     * method and write data from output stream.
     * 
     * @param outputStream Output stream where file resource data must be written.
     * 
     * @exception Exception General error which occurred.
     */
    public void onPopulateBodyStream(OutputStream outputStream) throws Exception
    {
        //
        // Application is responsible to populate body stream
        // Do not remove this, as by default outputStream is closed for you
        // before set body executes.
        // 
        outputStream.close();
    }

}
