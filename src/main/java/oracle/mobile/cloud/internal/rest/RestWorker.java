package oracle.mobile.cloud.internal.rest;

import oracle.mobile.cloud.internal.Scheduler;
import oracle.mobile.cloud.internal.concrete.Platform;

/**
 * Runs the REST requests, one at a time, on its own thread, each with a new RestClient, and hands
 * each Response to the request's callback.
 */
public final class RestWorker {
    private static final RestWorker worker = new RestWorker();

    /**
     * One thread runs the requests in scheduling order, so a slow one delays the rest.
     */
    private final Scheduler scheduler = new Scheduler("Rest worker Thread");

    private RestWorker() {
    }

    public static RestWorker getWorker() {
        return worker;
    }

    public void execute(final Request request) {
        scheduler.schedule(new Runnable() {
            public void run() {
                Response response = new RestClient().execute(request);
                // The callback runs on the worker thread, so a slow callback also holds back later
                // requests.
                request.getCallback().onComplete(response);
            }
        });
    }

    public boolean getIsOffline() {
        return Platform.getInstance().isDeviceOffline();
    }

    public void stop(boolean blocking) {
        scheduler.stop(blocking);
    }
}
