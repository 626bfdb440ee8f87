/*
 * Runs one end-to-end pass against a sync service: it configures and initializes the shared
 * Synchronizer, posts a JSON task to "tasks", then reads that task back from the collection, by
 * its URI, and over a SyncHttpConnection, printing each result. The Synchronizer answers through
 * callbacks, so each step hands a fresh Result to the call and blocks in await() until the
 * callback fires, which keeps the steps strictly in order.
 */
package oracle.mobile.cloud.example;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import oracle.mobile.cloud.SyncHttpConnection;
import oracle.mobile.cloud.SynchronizerSettings;
import oracle.mobile.cloud.internal.JsonResourceObject;
import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.SyncError;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.Synchronizer;
import oracle.mobile.cloud.internal.SynchronizerRequestCallback;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;

/**
 * Posts an item to a collection on the service given as argument, then reads it back three ways:
 * in the collection and on its own through the Synchronizer, and through a SyncHttpConnection.
 */
public class SyncExample {

    /** Waits for one callback and keeps what it gave. */
    static class Result extends SynchronizerRequestCallback {
        private SyncResource resource;
        private SyncError error;
        private boolean done;

        public synchronized void onSuccess(SyncResource resource, int statusCode) {
            this.resource = resource;
            done = true;
            notifyAll();
        }

        public synchronized void onError(SyncError error) {
            this.error = error;
            done = true;
            notifyAll();
        }

        /**
         * Loops rather than waiting once, so a spurious wakeup cannot return early. An error takes
         * precedence over the resource and is thrown as an IllegalStateException with the
         * SyncError's text. done is never reset, so a Result serves a single call.
         */
        synchronized SyncResource await() throws Exception {
            while (!done)
                wait();
            if (error != null)
                throw new IllegalStateException(error.toString());
            return resource;
        }
    }

    public static void main(String[] args) throws Exception {
        String baseURL = args.length > 0 ? args[0] : "http://localhost:8080";
        SynchronizerSettings settings = new SynchronizerSettings();
        settings.setBaseURL(baseURL);
        settings.setAppId("example");
        // Each run gets a new temporary folder for the store, so nothing cached by an earlier run
        // is seen.
        settings.setDbStorageFolderPath(Files.createTempDirectory("sync-example").toString());
        // From the service, kept in the cache until evicted.
        SyncPolicy policy = new SyncPolicy(101, 301, 201, 0);
        // The same policy is installed as the default and is also passed explicitly to every
        // request below.
        settings.getUrlPolicyHelper().setDefaultPolicy(policy);

        Synchronizer synchronizer = SynchronizerWorkerManager.getManager().getSynchronizerWorker();
        // initialize must run before any request on the synchronizer.
        synchronizer.initialize(settings);

        JsonResourceObject task = new JsonResourceObject();
        task.setJson("{\"title\": \"Buy milk\", \"done\": false}");
        Result posted = new Result();
        synchronizer.postObject(task, "tasks", policy, posted);
        String uri = posted.await().getUri();
        System.out.println("posted " + uri);

        Result collection = new Result();
        synchronizer.getCollectionOfJsonObjects("tasks", policy, collection);
        // The collection's members are built from its response data on the first getObjects()
        // call; only the member whose URI matches the posted one is printed.
        ResourceCollection tasks = (ResourceCollection) collection.await();
        for (Object member : tasks.getObjects()) {
            JsonResourceObject object = (JsonResourceObject) member;
            if (object.getUri().equals(uri))
                System.out.println("in collection: " + object.getJson());
        }

        Result item = new Result();
        synchronizer.getJsonObject(uri, policy, item);
        System.out.println("getJsonObject: " + ((JsonResourceObject) item.await()).getJson());

        // The URI from the post is appended to the base URL with a slash, which gives the item's
        // full address.
        SyncHttpConnection connection = new SyncHttpConnection(baseURL + "/" + uri);
        System.out.println("SyncHttpConnection " + connection.getResponseCode() + ": " + read(connection.openInputStream()));
        connection.close();
        // The platform's timer thread keeps the JVM alive.
        System.exit(0);
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }
}
