package oracle.mobile.cloud.internal;

/**
 * Unchecked failure of a synchronizer operation.
 */
public class SyncException extends RuntimeException {

    public SyncException(String message) {
        super(message);
    }

    /**
     * Wraps checked failures such as SQLException, so callers need not declare them.
     */
    public SyncException(Throwable cause) {
        super(cause);
    }
}
