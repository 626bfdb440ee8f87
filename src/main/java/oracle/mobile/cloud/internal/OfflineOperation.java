package oracle.mobile.cloud.internal;

/**
 * An operation queued while offline (see Synchronizer.queuedOfflineOperations).
 */
public class OfflineOperation {
}
