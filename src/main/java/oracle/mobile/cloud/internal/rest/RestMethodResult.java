package oracle.mobile.cloud.internal.rest;

import oracle.mobile.cloud.internal.SyncResource;

/**
 * The outcome of a processor: a status with a resource, an error message or a plain response
 * string, or the exception that stopped it (status -1).
 */
public class RestMethodResult {
    /**
     * Stays -1 when built from an exception.
     */
    private int statusCode = -1;
    private SyncResource resource;
    private String errorMessage;
    private String responseString;
    private Exception exception;
    /**
     * False until setNewLocalEntry(true); no constructor sets it.
     */
    private boolean newLocalEntry = false;

    public RestMethodResult(int statusCode, SyncResource resource) {
        this.statusCode = statusCode;
        this.resource = resource;
    }

    /**
     * The argument order tells this from the (String, int) form: status first sets errorMessage,
     * string first sets responseString.
     */
    public RestMethodResult(int statusCode, String errorMessage) {
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
    }

    public RestMethodResult(String responseString, int statusCode) {
        this.statusCode = statusCode;
        this.responseString = responseString;
    }

    /**
     * Leaves the status at -1 and the resource, error message and response string null.
     */
    public RestMethodResult(Exception exception) {
        this.exception = exception;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public SyncResource getResource() {
        return resource;
    }

    public void setResource(SyncResource resource) {
        this.resource = resource;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Exception getException() {
        return exception;
    }

    public String getResponseString() {
        return responseString;
    }

    /**
     * True when the request created the store entry rather than updating one.
     */
    public boolean isNewLocalEntry() {
        return newLocalEntry;
    }

    public void setNewLocalEntry(boolean newLocalEntry) {
        this.newLocalEntry = newLocalEntry;
    }
}
