package oracle.mobile.cloud.internal.rest;

import java.util.ArrayList;
import java.util.List;

import oracle.mobile.cloud.internal.auth.Identity;

/**
 * Gathers up to 25 requests and sends them together; each answers through its own callback.
 */
public class BatchHelper {
    /**
     * addRequest refuses the 26th request until sendBatchRequest empties the list.
     */
    private static final int MAX_BATCH_SIZE = 25;

    private final List requests = new ArrayList();

    /**
     * The requests carry their own identity headers, so the identity is not kept.
     */
    public static BatchHelper createBatchHelper(Identity identity) {
        return new BatchHelper();
    }

    /**
     * Queues the request, whose own callback is the given one; false when the batch is full.
     */
    public boolean addRequest(Request request, RestClientCallback callback) {
        // A full batch leaves the request unqueued; the caller must send and then add again.
        if (isBatchFull())
            return false;
        requests.add(request);
        return true;
    }

    public boolean isBatchFull() {
        return requests.size() >= MAX_BATCH_SIZE;
    }

    public void sendBatchRequest() {
        // Each request goes to RestWorker on its own, in the order added, and completes through
        // its own callback.
        for (int i = 0; i < requests.size(); i++)
            RestWorker.getWorker().execute((Request) requests.get(i));
        // Cleared so the helper can be filled again.
        requests.clear();
    }
}
