package oracle.mobile.cloud.internal.processor;

import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.concrete.Logger;

/**
 * A unit of synchronizer work.
 */
public abstract class AbstractProcessor {
    /**
     * The class name without its package, e.g. "AbstractProcessor"; a nested class keeps the
     * "Outer$Inner" form.
     */
    private static String TAG = AbstractProcessor.class.getName().substring(AbstractProcessor.class.getPackage().getName().length() + 1);

    public abstract void execute() throws Exception;

    /**
     * Runs execute later on the synchronizer's lazy writer thread; a failure is logged.
     */
    public void enqueue() {
        // Only Exception is caught. The caller gets no result and hears of no failure, which is
        // only logged at code 2 (error).
        SynchronizerWorkerManager.getManager().getSynchronizerWorker().getLazyScheduler().schedule(new Runnable() {
            public void run() {
                try {
                    execute();
                } catch (Exception e) {
                    if (Logger.isLoggable(2))
                        Logger.error(TAG, "Exception in lazy write", e);
                }
            }
        });
    }
}
