/*
 * Drives the synchronizer end to end against the shared server. Each test writes its own data into
 * a collection named only for that test, then reads it back through the object, collection, file
 * and raw-resource calls. It checks the statuses, the cached copies and the number of requests the
 * server saw. Every request goes through run, which hands a Result callback to a sync call and
 * blocks on its await, so each assertion sees a finished answer. Cache effects are read by
 * comparing counts() snapshots taken before and after, which assumes no other request reaches the
 * server in between. Tests that change settings, credentials, server headers or system properties
 * put them back in finally blocks, because later tests share them.
 */
package oracle.mobile.cloud;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import oracle.mobile.cloud.files.ItemResource;
import oracle.mobile.cloud.internal.*;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;
import oracle.mobile.cloud.maf.ResourceObserver;
import oracle.mobile.cloud.stub.StubBackendServer;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The synchronizer's jobs as an app calls them, and the cache rules they rest on. */
public class SynchronizerJobsTest extends SyncTestSupport {

    /** An app's own object class (its public no-argument constructor is implicit). */
    public static class Task extends JsonResourceObject {
    }

    /** A callback that writes the request body. */
    static class Body extends Result {
        final String json;

        Body(String json) {
            this.json = json;
        }

        @Override
        public void onPopulateBodyStream(OutputStream out) throws Exception {
            out.write(json.getBytes(UTF_8));
            out.close();
        }
    }

    /** Hears the resource or store changes of "jobs-obs". */
    static class Recorder implements ResourceObserver, SyncStoreObserver {
        /**
         * Synchronized because observer calls arrive on the synchronizer thread while the test
         * thread reads the list after barrier().
         */
        final List<String> heard = Collections.synchronizedList(new ArrayList<>());

        public void onCreate(SyncResource r) { add("create " + r.getUri()); }

        public void onUpdate(SyncResource r) { add("update " + r.getUri()); }

        public void onDelete(String uri) { add("delete " + uri); }

        void add(String event) {
            // Only events for the "jobs-obs" collection are kept. Writes by other tests heard
            // while the observer is registered therefore cannot spoil the exact list that
            // observersHearCreateUpdateAndDelete compares.
            if (event.contains("jobs-obs"))
                heard.add(event);
        }
    }

    static SyncStore store() {
        return SyncStoreManager.getManager().getSyncStore();
    }

    static int requests() {
        return server.getRequestCount();
    }

    static List<Integer> counts() {
        // Order is server requests, cache hits, cache misses. Tests compare whole lists, so one
        // assertion checks all three counters together.
        return List.of(requests(), sync.getCacheHitCount(), sync.getCacheMissCount());
    }

    /**
     * Tests post with this policy when the first later get must find no cached copy and so has to
     * reach the server.
     */
    static SyncPolicy noCache() {
        SyncPolicy p = policy(101);
        p.setNoCache(true);
        return p;
    }

    /** Posts {"n": n} to the collection. */
    static JsonResourceObject post(String collection, int n, SyncPolicy policy) throws Exception {
        JsonResourceObject o = new JsonResourceObject();
        o.setJson("{\"n\":" + n + "}");
        // The post is asserted to give 201 here, so callers never go on with a failed write. The
        // returned resource is the object as the server answered it, carrying the URI the server
        // assigned.
        Result posted = run(new Result(), r -> sync.postObject(o, collection, policy, r));
        assertEquals(201, posted.status);
        return (JsonResourceObject) posted.resource;
    }

    /** Uploads the bytes as a new item of the collection (multipart); returns the URI of its content. */
    static String upload(String collection, byte[] content) throws Exception {
        // The bytes go through a temporary file because the item is uploaded from a path
        // (setUploadFilePath), not from memory.
        Path tmp = Files.createTempFile("upload", ".bin");
        Files.write(tmp, content);
        ItemResource item = new ItemResource();
        item.setJson("{\"type\":\"file\"}");
        item.setUploadFilePath(tmp.toString());
        Result posted = run(new Result(), r -> sync.postObject(item, collection, policy(101), r));
        assertEquals(201, posted.status);
        // The item's own URI answers its JSON description; the uploaded bytes are fetched under
        // the extra "/content" segment.
        return posted.resource.getUri() + "/content";
    }

    /** Makes the request and waits for its answer. */
    static <R extends Result> R run(R callback, Consumer<R> request) throws Exception {
        // The sync call only queues the request and returns, so nothing is known until await
        // returns. Tests that want two requests in flight at once call sync directly and await
        // afterwards.
        request.accept(callback);
        callback.await();
        return callback;
    }

    static Result getObject(String uri, SyncPolicy policy) throws Exception {
        return run(new Result(), r -> sync.getJsonObject(uri, policy, r));
    }

    static Result getCollection(String uri, SyncPolicy policy) throws Exception {
        return run(new Result(), r -> sync.getCollectionOfJsonObjects(uri, policy, r));
    }

    static Result getFile(String uri, SyncPolicy policy) throws Exception {
        return run(new Result(), r -> sync.getFile(uri, policy, r));
    }

    static List members(Result r) {
        return ((ResourceCollection) r.resource).getObjects();
    }

    /**
     * Reads back the n field that post wrote, which lets tests tell objects apart by number. It
     * throws if the resource is not a JsonResourceObject or has no n.
     */
    static int n(Object resource) {
        return new JSONObject(((JsonResourceObject) resource).getJson()).getInt("n");
    }

    static byte[] bytes(SyncResource file) throws Exception {
        try (InputStream in = file.getDataStream()) {
            return in.readAllBytes();
        }
    }

    static void poll(Callable<Boolean> check) throws Exception {
        // Polls every 10 ms for up to 10 s. A timeout fails the test through assertTrue instead of
        // hanging.
        long end = System.currentTimeMillis() + 10_000;
        while (!check.call()) {
            assertTrue(System.currentTimeMillis() < end, "not done within 10 s");
            Thread.sleep(10);
        }
    }

    /** Waits out the tasks queued before on the synchronizer thread (observer calls too). */
    static void barrier() throws Exception {
        // The URI need not exist: a policy-100 get of an uncached URI still answers 200 with no
        // resource, as fetchPolicies... checks. The call only matters for the queue it waits
        // behind.
        getObject("jobs-barrier/0", policy(100));
    }

    @Test
    void clearedCredentialsGet401AndSetCredentialsRestoresAccess() throws Exception {
        // The object is posted while credentials are still set, so the 401 below comes from the
        // cleared credentials alone.
        String uri = post("jobs-cred", 1, policy(101)).getUri();
        try {
            sync.clearCredentials();
            assertEquals(401, getObject(uri, policy(101)).status);
            Map headers = new HashMap(); // a custom Authorization goes out as X-Sync-Authorization
            headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes()));
            // With the synchronizer's credentials cleared, only the header the app passes
            // authorises this request.
            assertEquals(200, run(new Result(), r -> sync.getResource(uri, headers, policy(101), r)).status);
            sync.setCredentials("tenant", USER, PASSWORD);
            assertEquals(1, n(getObject(uri, policy(101)).resource));
        } finally {
            // Set again in finally so that a failed assertion cannot leave later tests without
            // credentials.
            sync.setCredentials("tenant", USER, PASSWORD);
        }
    }

    @Test
    void getObjectBuildsTheAppClassAndGetJsonObjectTheJson() throws Exception {
        String uri = post("jobs-obj", 7, noCache()).getUri();
        Result typed = run(new Result(), r -> sync.getObject(Task.class, uri, policy(101), r));
        assertInstanceOf(Task.class, typed.resource);
        assertEquals(List.of(200, uri, 7), List.of(typed.status, typed.resource.getUri(), n(typed.resource)));
        assertEquals(7, n(getObject(uri, policy(101)).resource));
        // a base URL ending with a slash keys the object under the same path
        settings.setBaseURL(baseURL + "/");
        sync.initialize(settings);
        try {
            // Fetched once under the new base URL. The policy-100 read that follows has to find
            // this copy under the same key, and it reaches no server.
            getObject(uri, policy(101));
            assertEquals(7, n(getObject(uri, policy(100)).resource));
            // one without its scheme is answered with an error
            settings.setBaseURL(baseURL.substring("http://".length()));
            sync.initialize(settings);
            assertEquals(-1, getObject(uri, policy(101)).status);
        } finally {
            // Both changed base URLs are undone here, and initialize is called again so the
            // synchronizer picks the original one up.
            settings.setBaseURL(baseURL);
            sync.initialize(settings);
        }
    }

    @Test
    void collectionFetchesGiveTheMembersWithUriAndJson() throws Exception {
        // Posted with noCache, so the typed collection get below has to fetch from the server
        // rather than reuse cached members.
        post("jobs-col", 1, noCache());
        post("jobs-col", 2, noCache());
        Result typed = run(new Result(), r -> sync.getCollectionOfObjects(Task.class, "jobs-col", policy(101), r));
        for (Result r : List.of(typed, getCollection("jobs-col", policy(101)))) {
            List members = members(r);
            assertEquals(2, members.size());
            // Members come as the class asked for, whatever class cached them.
            assertEquals(r == typed ? Task.class : JsonResourceObject.class, members.get(0).getClass());
            // The test expects members in posting order, so index 1 is the second post, with n =
            // 2.
            assertEquals("jobs-col/2", ((SyncResource) members.get(1)).getUri());
            assertEquals(2, n(members.get(1)));
        }
    }

    @Test
    void uploadedFileComesBackUnchangedAndIsCachedEncrypted() throws Exception {
        // 24 characters repeated 400 times gives 9 600 bytes. That is enough for the test to
        // expect more than one progress callback.
        byte[] content = "0123456789 file content\n".repeat(400).getBytes(UTF_8);
        String uri = upload("jobs-files", content);
        Path saved = Files.createTempFile("saved", ".bin");
        List<long[]> progress = Collections.synchronizedList(new ArrayList<>());
        Result first = new Result() {
            public void onFileDownloadProgressUpdate(long read, long total) {
                progress.add(new long[] { read, total });
            }
        };
        // This getFile also writes the download to the given path, which is compared with the
        // content next.
        assertEquals(200, run(first, r -> sync.getFile(uri, policy(101), r, saved.toString())).status);
        assertArrayEquals(content, Files.readAllBytes(saved));
        assertArrayEquals(content, bytes(first.resource));
        assertTrue(progress.size() > 1);
        // The last report must be {9600, 9600}: all bytes read, out of the full length.
        assertArrayEquals(new long[] { content.length, content.length }, progress.get(progress.size() - 1));
        byte[] onDisk = Files.readAllBytes(Path.of(((ResourceFile) first.resource).getFilePath()));
        // The file the cache keeps must not equal the plain content, which shows it is stored
        // encrypted. Reading it through bytes() above still gave the plain bytes.
        assertFalse(Arrays.equals(content, onDisk));
        // A second get with the same policy must again give the plain content.
        assertArrayEquals(content, bytes(getFile(uri, policy(101)).resource));
        // not cached, so streamed: the server compresses JSON, and the stream is decompressed too
        String json = post("jobs-files", 5, noCache()).getUri();
        assertEquals(5, new JSONObject(new String(bytes(getFile(json, noCache()).resource), UTF_8)).getInt("n"));
    }

    @Test
    void postPutAndDeleteObjectChangeTheServer() throws Exception {
        JsonResourceObject posted = post("jobs-crud", 1, policy(101));
        // Id 1 holds only because no other test posts to "jobs-crud".
        assertEquals("jobs-crud/1", posted.getUri());
        // The put goes through a clone so the posted object itself keeps its original JSON.
        JsonResourceObject copy = (JsonResourceObject) posted.cloneForWrite();
        copy.setJson("{\"n\":2}");
        Result put = run(new Result(), r -> sync.putObject(copy, policy(101), r));
        assertEquals(200, put.status);
        assertEquals(2, n(members(getCollection("jobs-crud", policy(101))).get(0)));
        assertEquals(200, run(new Result(), r -> sync.deleteObject((ResourceObject) put.resource, policy(101), r)).status);
        // After the delete, the store has no cached copy left under the object's URI.
        assertNull(store().readResourceObject(posted.getUri()));
        assertEquals(0, members(getCollection("jobs-crud", policy(101))).size());
        assertEquals(404, getObject(posted.getUri(), policy(101)).status);
    }

    @Test
    void resourceCallsSendTheirVerbHeadersAndBody() throws Exception {
        // The request bodies come from each Body callback; the headers argument is null.
        Result posted = run(new Body("{\"a\":1}"), r -> sync.postResource("jobs-res", null, policy(101), r));
        assertEquals(201, posted.status);
        String uri = posted.resource.getUri();
        assertEquals(200, run(new Body("{\"b\":2}"), r -> sync.putResource(uri, null, policy(101), r)).status);
        assertEquals(200, run(new Body("{\"c\":3}"), r -> sync.patchResource(uri, null, policy(101), r)).status);
        Result got = run(new Result(), r -> sync.getResource(uri, null, policy(101), r));
        JSONObject json = new JSONObject(((JsonResourceObject) got.resource).getJson());
        // The PUT replaced the whole body, so "a" is gone. The PATCH then merged "c" in and left
        // "b" as the PUT set it.
        assertEquals(List.of(false, 2, 3), List.of(json.has("a"), json.getInt("b"), json.getInt("c")));
        // An If-Match naming a tag that is not the current ETag is refused with 412.
        assertEquals(412, run(new Body("{\"d\":4}"), r -> sync.putResource(uri, Map.of("If-Match", "\"stale\""), policy(101), r)).status);
        assertEquals(200, run(new Result(), r -> sync.deleteResource(uri, null, policy(101), r)).status);
        // Both a deleted item and a path with a segment too many answer 404.
        for (String gone : List.of(uri, "jobs-res/1/no/such"))
            assertEquals(404, run(new Result(), r -> sync.getResource(gone, null, policy(101), r)).status);
    }

    @Test
    void fetchPoliciesAndCacheCountsFollowTheCacheState() throws Exception {
        String cached = post("jobs-pol", 1, policy(101)).getUri();
        String uncached = post("jobs-pol", 2, noCache()).getUri();
        String uncached2 = post("jobs-pol", 3, noCache()).getUri();
        List<Integer> counts = counts(); // requests reaching the server, cache hits, cache misses
        int start = counts.get(0), hits = counts.get(1), misses = counts.get(2);
        // A policy-100 get of a URI never cached answers 200 with no resource. It counts as one
        // cache miss and reaches no server.
        Result miss = getObject("jobs-pol/99", policy(100));
        assertEquals(List.of(200, true), List.of(miss.status, miss.resource == null));
        for (int fetch : new int[] { 100, 103, 104 })
            assertEquals(1, n(getObject(cached, policy(fetch)).resource));
        assertEquals(List.of(start, hits + 3, misses + 1), counts());
        getObject(cached, policy(101));
        getObject(cached, policy(102));
        // Policies 101 and 102 each reach the server and count as misses, adding two requests and
        // two misses but no hits.
        assertEquals(List.of(start + 2, hits + 3, misses + 3), counts());
        System.setProperty("sync.device.offline", "true"); // the stand-in device goes offline
        try {
            // While the device is offline, the policy-102 get is answered from the cached copy,
            // and the request count below stays at start + 2.
            assertEquals(1, n(getObject(cached, policy(102)).resource));
        } finally {
            System.clearProperty("sync.device.offline");
        }
        assertEquals(start + 2, requests());
        getObject(cached, new SyncPolicy(101, 301, 202, 0)); // expires it now
        // With the copy expired, policy 104 goes to the server: start + 3.
        assertEquals(1, n(getObject(cached, policy(104)).resource));
        assertEquals(start + 3, requests());
        assertEquals(1, n(getObject(cached, policy(103)).resource));
        assertEquals(2, n(getObject(uncached, policy(104)).resource));
        assertEquals(3, n(getObject(uncached2, policy(103)).resource));
        // The three gets before this line add three requests, so the test expects each of them to
        // reach the server.
        assertEquals(start + 6, requests());
    }

    @Test
    void secondGetOfAUriInFlightWaitsAndIsServedFromTheCache() throws Exception {
        String uri = post("jobs-compress", 1, noCache()).getUri();
        int before = requests();
        Result first = new Result(), second = new Result();
        // Both requests start before either is awaited, so the second is made while the first is
        // still in flight.
        sync.getJsonObject(uri, policy(103), first);
        sync.getJsonObject(uri, policy(103), second);
        assertEquals(List.of(1, 1), List.of(n(first.await().resource), n(second.await().resource)));
        // One request only: the second answer is served from what the first one cached.
        assertEquals(before + 1, requests());
    }

    @Test
    void conditionalRequestsCarryTheCachedETag() throws Exception {
        JsonResourceObject posted = post("jobs-etag", 1, policy(101));
        JsonResourceObject marked = (JsonResourceObject) posted.cloneForWrite(); // same ETag, local marker
        marked.setJson("{\"n\":1,\"local\":true}");
        // The marked copy is written straight into the store with the posted ETag. The server has
        // never seen the "local" field.
        store().updateResourceObject(marked, posted.getUri());
        int before = requests();
        Result revalidated = getObject(posted.getUri(), policy(101)); // If-None-Match, 304: the local copy
        assertEquals(List.of(before + 1, 200), List.of(requests(), revalidated.status));
        // The "local" marker can only come from the cached copy, so the server must have answered
        // the conditional request with 304.
        assertTrue(((JsonResourceObject) revalidated.resource).getJson().contains("local"));
        assertEquals(200, run(new Body("{\"n\":2}"), r -> sync.patchResource(posted.getUri(), null, policy(101), r)).status);
        JsonResourceObject stale = (JsonResourceObject) posted.cloneForWrite();
        stale.setJson("{\"n\":3}");
        // After the patch, a put of a clone of the posted object is refused with 412. The clone
        // carries the ETag from before the patch.
        assertEquals(412, run(new Result(), r -> sync.putObject(stale, policy(101), r)).status);
    }

    @Test
    void invalidatesLinkOfAWriteExpiresTheCachedCollection() throws Exception {
        post("jobs-inv", 1, noCache());
        // This first get caches the collection; the next one is served without any request.
        getCollection("jobs-inv", policy(103));
        int before = requests();
        assertEquals(1, members(getCollection("jobs-inv", policy(103))).size());
        assertEquals(before, requests());
        // Per the test name, the answer to this write expires the cached collection through an
        // invalidates link. The next policy-103 get must then reach the server and see both
        // members.
        post("jobs-inv", 2, policy(101));
        before = requests();
        assertEquals(2, members(getCollection("jobs-inv", policy(103))).size());
        assertEquals(before + 1, requests());
    }

    @Test
    void expiryFollowsThePolicyAndTheServerHeaders() throws Exception {
        String timed = post("jobs-exp", 1, noCache()).getUri();
        // The fourth argument sets expiry in seconds: 60 puts getNextExpiryAt 60 000 ms after
        // getLastSyncTime, as the next line checks.
        getObject(timed, new SyncPolicy(101, 301, 202, 60));
        SyncResource stored = store().readResourceObject(timed);
        assertEquals(stored.getLastSyncTime().getTime() + 60_000, stored.getNextExpiryAt().getTime());
        String expiring = post("jobs-exp", 2, noCache()).getUri();
        String evicting = post("jobs-exp", 3, noCache()).getUri();
        // An HTTP date as the headers below carry it, in GMT with English day and month names.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Rounded down to whole seconds because the date string carries no milliseconds. That way
        // the date parsed back can equal evictAt exactly.
        Date evictAt = new Date((System.currentTimeMillis() / 1000 + 3600) * 1000);
        try {
            // An expiry one hour in the past, sent with the answer, leaves the cached copy already
            // expired. The policy-103 get below therefore adds one request.
            server.setExtraHeader("X-Sync-Expires-At", format.format(new Date(System.currentTimeMillis() - 3_600_000)));
            getObject(expiring, policy(101));
            server.setExtraHeader("X-Sync-Expires-At", null);
            int before = requests();
            assertEquals(2, n(getObject(expiring, policy(103)).resource));
            assertEquals(before + 1, requests());
            server.setExtraHeader("X-Sync-Evict-At", format.format(evictAt));
            getObject(evicting, policy(101));
            stored = store().readResourceObject(evicting);
            // With X-Sync-Evict-At sent, the stored copy's eviction policy is 300 and its next
            // expiry is the eviction time.
            assertEquals(300, stored.getEvictionPolicy());
            assertEquals(evictAt, stored.getNextExpiryAt());
        } finally {
            server.setExtraHeader("X-Sync-Expires-At", null);
            server.setExtraHeader("X-Sync-Evict-At", null);
        }
    }

    @Test
    void lazyPersistenceStoresObjectCollectionAndFileAfterTheAnswer() throws Exception {
        String object = post("jobs-lazyobj", 1, noCache()).getUri();
        post("jobs-lazycol", 2, noCache());
        byte[] content = "lazy".getBytes(UTF_8);
        String file = upload("jobs-lazyfiles", content);
        // From here on, answers are delivered before their copies are stored, which is why the
        // store is polled below.
        settings.setLazyPersistence(true);
        try {
            assertEquals(200, getObject(object, policy(101)).status);
            assertEquals(1, members(getCollection("jobs-lazycol", policy(101))).size());
            assertEquals(200, getFile(file, policy(101)).status);
            // Waits until all three kinds (object, file and collection) have reached the store.
            poll(() -> store().readResourceObject(object) != null && store().readFileResource(file) != null
                    && store().readResourceCollection("jobs-lazycol", JsonResourceObject.class, true) != null);
            int before = requests();
            assertEquals(1, n(getObject(object, policy(100)).resource));
            assertEquals(2, n(members(getCollection("jobs-lazycol", policy(100))).get(0)));
            assertArrayEquals(content, bytes(getFile(file, policy(100)).resource));
            // All three reads are served from the cache, so the request count does not move.
            assertEquals(before, requests());
        } finally {
            settings.setLazyPersistence(false);
        }
    }

    @Test
    void collectionInTheMobileHeaderFormatIsCachedLazily() throws Exception {
        // A second server on a free port (0), whose true argument makes it name resource types in
        // the Oracle-Mobile-Sync-Resource-Type header.
        StubBackendServer other = new StubBackendServer(0, USER, PASSWORD, true);
        other.start();
        try {
            settings.setBaseURL("http://localhost:" + other.getListeningPort());
            sync.initialize(settings);
            post("jobs-mcs", 1, noCache());
            post("jobs-mcs", 2, noCache());
            settings.setLazyPersistence(true);
            // getResource: the kind comes from the header alone
            Result fetched = run(new Result(), r -> sync.getResource("jobs-mcs", null, policy(101), r));
            assertEquals(2, members(fetched).size());
            poll(() -> store().readResourceCollection("jobs-mcs", JsonResourceObject.class, true) != null);
            int before = other.getRequestCount();
            SyncResource cached = (SyncResource) members(getCollection("jobs-mcs", policy(100))).get(1);
            // The cached collection is read without a request to the second server, and its second
            // member keeps its URI and JSON.
            assertEquals(List.of(before, "jobs-mcs/2", 2), List.of(other.getRequestCount(), cached.getUri(), n(cached)));
        } finally {
            settings.setLazyPersistence(false);
            settings.setBaseURL(baseURL);
            sync.initialize(settings);
            other.stop();
        }
    }

    @Test
    void observersHearCreateUpdateAndDelete() throws Exception {
        Recorder observer = new Recorder(), storeObserver = new Recorder();
        sync.registerResourceObserver(observer);
        sync.registerStoreObserver(storeObserver);
        try {
            // The object is posted, put and deleted in turn, giving the three events expected
            // below.
            JsonResourceObject copy = (JsonResourceObject) post("jobs-obs", 1, policy(101)).cloneForWrite();
            copy.setJson("{\"n\":2}");
            Result put = run(new Result(), r -> sync.putObject(copy, policy(101), r));
            assertEquals(200, run(new Result(), r -> sync.deleteObject((ResourceObject) put.resource, policy(101), r)).status);
            // Observer calls run on the synchronizer thread, so the lists are read only after the
            // queue is drained.
            barrier();
            List<String> expected = List.of("create jobs-obs/1", "update jobs-obs/1", "delete jobs-obs/1");
            assertEquals(expected, observer.heard);
            assertEquals(expected, storeObserver.heard);
        } finally {
            sync.unregisterResourceObserver(observer);
            sync.unregisterStoreObserver(storeObserver);
        }
        post("jobs-obs", 3, policy(101));
        barrier();
        // After unregistering, a further post adds nothing: both lists stay at three.
        assertEquals(List.of(3, 3), List.of(observer.heard.size(), storeObserver.heard.size()));
    }

    @Test
    void lastSyncTimeIsTheTimeOfTheLastFetch() throws Exception {
        String object = post("jobs-syncobj", 1, policy(101)).getUri();
        getCollection("jobs-synccol", policy(101));
        String file = upload("jobs-syncfiles", "sync".getBytes(UTF_8));
        getFile(file, policy(101));
        // Keeps the first round of fetches clearly before the before mark, so a time left over
        // from that round would fail the check.
        Thread.sleep(5);
        Date before = new Date();
        getObject(object, policy(101));
        getCollection("jobs-synccol", policy(101));
        getFile(file, policy(101));
        Date after = new Date();
        for (String uri : List.of(object, "jobs-synccol", file)) {
            Date last = sync.getLastSyncTime(uri);
            assertNotNull(last, uri);
            // Each URI's last sync time must fall between the marks taken around the second round
            // of fetches.
            assertFalse(last.before(before) || last.after(after), uri + " synced at " + last.getTime());
        }
    }
}
