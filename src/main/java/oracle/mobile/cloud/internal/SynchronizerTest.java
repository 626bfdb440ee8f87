package oracle.mobile.cloud.internal;

/**
 * The synchronizer's calls beyond {@link Synchronizer} that the library itself and its tests use.
 */
public interface SynchronizerTest {

    /**
     * Stops the REST worker and the synchronizer thread, waiting for them when blocking.
     */
    void stop(boolean blocking);

    /**
     * Per-path counters of cache hits and misses.
     */
    void incrementCacheHitCount(String targetPath);

    void incrementCacheMissCount(String targetPath);
}
