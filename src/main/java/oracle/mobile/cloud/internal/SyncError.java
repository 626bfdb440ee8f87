package oracle.mobile.cloud.internal;

/**
 * An error reported to a SynchronizerRequestCallback: the HTTP status, or -1 when the request
 * failed before one was known, and a message.
 */
public class SyncError {
    private int code;
    private String message;

    public SyncError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * For code 404 and message "Not Found" this gives "SyncError 404: Not Found".
     */
    public String toString() {
        return "SyncError " + code + ": " + message;
    }
}
