package oracle.mobile.cloud;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import oracle.mobile.cloud.internal.SyncError;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.SynchronizerRequestCallback;
import oracle.mobile.cloud.internal.SynchronizerWorker;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.stub.StubBackendServer;

import org.junit.jupiter.api.BeforeAll;

/**
 * The suite's one stand-in backend (with credentials) and the synchronizer initialized against
 * it, on a temporary folder: the synchronizer, its store and the platform are one per process.
 */
public abstract class SyncTestSupport {
    protected static final String USER = "tester";
    protected static final String PASSWORD = "secret";

    protected static StubBackendServer server;
    protected static String baseURL;
    protected static SynchronizerSettings settings;
    protected static SynchronizerWorker sync;

    @BeforeAll
    static synchronized void startBackendAndSynchronizer() throws Exception {
        // Every test class shares one backend and one synchronizer per process. Later classes
        // return here, and the method is synchronized, so classes set up at the same time still
        // start only one.
        if (server != null)
            return;
        server = new StubBackendServer(0, USER, PASSWORD, false);
        server.start();
        // baseURL uses the port the server reports listening on, not the 0 passed above.
        baseURL = "http://localhost:" + server.getListeningPort();
        settings = new SynchronizerSettings();
        settings.setBaseURL(baseURL);
        settings.setAppId("tests");
        settings.setTenantName("tenant");
        settings.setUsername(USER);
        settings.setPassword(PASSWORD);
        String folder = Files.createTempDirectory("sync-tests").toString();
        // The stand-in keychain (and so the file key) lives in the app folder too.
        System.setProperty("sync.app.folder", folder);
        settings.setDbStorageFolderPath(folder);
        // Every fetch without policy headers uses this policy.
        settings.getUrlPolicyHelper().setDefaultPolicy(policy(101));
        sync = SynchronizerWorkerManager.getManager().getSynchronizerWorker();
        sync.initialize(settings);
    }

    /** A policy with that fetch policy, manual eviction and no expiry. */
    protected static SyncPolicy policy(int fetchPolicy) {
        return new SyncPolicy(fetchPolicy, 301, 201, 0);
    }

    /** Waits for one request's callback and keeps what it was told. */
    protected static class Result extends SynchronizerRequestCallback {
        public SyncResource resource;
        public String responseString;
        public SyncError error;
        public int status;
        /**
         * Guarded by this object's monitor. A Result serves one request: once done, await returns
         * at once.
         */
        private boolean done;

        public synchronized void onSuccess(SyncResource resource, int statusCode) {
            this.resource = resource;
            finish(statusCode);
        }

        public synchronized void onSuccess(String responseString, int statusCode) {
            this.responseString = responseString;
            finish(statusCode);
        }

        public synchronized void onError(SyncError error) {
            this.error = error;
            // On a SyncError the status is the error's code, so status holds either an HTTP status
            // or that code.
            finish(error.getCode());
        }

        public synchronized void onError(SyncResource resource, int statusCode) {
            this.resource = resource;
            finish(statusCode);
        }

        private void finish(int statusCode) {
            status = statusCode;
            done = true;
            notifyAll();
        }

        /** Waits up to 20 s for the callback; returns this. */
        public synchronized Result await() throws InterruptedException {
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
            // Waits in 100 ms steps and rechecks the deadline, so neither a spurious wakeup nor a
            // missed notify can stretch the wait past 20 s.
            while (!done && System.nanoTime() < end)
                wait(100);
            // A timeout fails the test instead of letting it read fields that no callback has set.
            if (!done)
                throw new AssertionError("no callback within 20 s");
            return this;
        }
    }
}
