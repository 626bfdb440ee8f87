package oracle.mobile.cloud.internal;

/**
 * Hands out the process's one SynchronizerWorker; this is how a caller gets the Synchronizer.
 */
public final class SynchronizerWorkerManager {
    /**
     * Created when the class loads; the worker is created on the first request.
     */
    private static final SynchronizerWorkerManager manager = new SynchronizerWorkerManager();

    private SynchronizerWorker worker;

    private SynchronizerWorkerManager() {
    }

    public static SynchronizerWorkerManager getManager() {
        return manager;
    }

    /**
     * Creates the worker on the first call and returns it.
     */
    public synchronized SynchronizerWorker getSynchronizerWorker() {
        // Synchronized, so two first calls at once still create only one worker.
        if (worker == null)
            worker = new SynchronizerWorker();
        return worker;
    }
}
