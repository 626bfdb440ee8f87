package oracle.mobile.cloud.internal.processor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.mobile.cloud.internal.rest.Request;

/**
 * Lets one network GET per URI run at a time; a later GET of the same URI waits and then goes on
 * (from the cache, when the first one filled it).
 */
public final class GetRequestCompressor {

    public interface GetRequestCompressorCallback {
        void continueRequest();
    }

    private static final GetRequestCompressor compressor = new GetRequestCompressor();

    /** URI of each GET in flight to the callbacks waiting for it. */
    private final Map inFlight = new HashMap();

    private GetRequestCompressor() {
    }

    public static GetRequestCompressor getCompressor() {
        return compressor;
    }

    /**
     * False when a GET of the same URI is in flight: the callback is told once it ends.
     */
    public synchronized boolean tryStartNetworkRequest(Request request, GetRequestCompressorCallback callback) throws Exception {
        // Method code 1 is GET. Other methods are never held back or tracked.
        if (request.getMethod() != 1)
            return true;
        String key = request.getRequestUri().toString();
        List waiters = (List) inFlight.get(key);
        if (waiters != null) {
            waiters.add(callback);
            return false;
        }
        // An empty list marks the URI as in flight. A caller that gets true must later call
        // completeNetworkRequest, or later GETs of the URI keep waiting.
        inFlight.put(key, new ArrayList());
        return true;
    }

    public void completeNetworkRequest(Request request) throws Exception {
        if (request == null || request.getMethod() != 1)
            return;
        List waiters;
        // Only the map change is locked. Callbacks run after release, so other threads are not
        // held while they run, and a new GET of the URI starts afresh.
        synchronized (this) {
            waiters = (List) inFlight.remove(request.getRequestUri().toString());
        }
        for (int i = 0; waiters != null && i < waiters.size(); i++)
            ((GetRequestCompressorCallback) waiters.get(i)).continueRequest();
    }
}
