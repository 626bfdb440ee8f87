/*
 * Tests SyncHttpConnection against the shared stub backend and synchronizer from SyncTestSupport.
 * The helpers build each request from baseURL, a method and header name/value pairs, and read the
 * body back as UTF-8 text. Most tests compare server.getRequestCount() before and after a fetch to
 * tell a service answer from a cache answer. The settings, synchronizer and server are one per
 * process, so any test that changes the callback, the refresh policy or the offline property
 * restores it in a finally block.
 */
package oracle.mobile.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import oracle.mobile.cloud.internal.JsonResourceObject;
import oracle.mobile.cloud.internal.SyncError;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.maf.SyncCacheLifeCycleListener;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SyncHttpConnectionTest extends SyncTestSupport {

    /** A connection to baseURL/path with that method and header name/value pairs, not yet sent. */
    private static SyncHttpConnection open(String path, String method, String... headers) throws IOException {
        // Headers are taken in pairs, so their count must be even: a trailing name with no value
        // would index past the end of the array.
        SyncHttpConnection c = new SyncHttpConnection(baseURL + "/" + path);
        c.setRequestMethod(method);
        for (int i = 0; i < headers.length; i += 2)
            c.setRequestProperty(headers[i], headers[i + 1]);
        return c;
    }

    /** Sends a write with that JSON body; returns the connection, answered. */
    private static SyncHttpConnection write(String path, String method, String json, String... headers) throws IOException {
        SyncHttpConnection c = open(path, method, headers);
        c.openOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // The response code is read here, so callers get a connection that already has its status
        // and body and need not trigger that themselves.
        c.getResponseCode();
        return c;
    }

    /** The body of a GET with those headers, or null when none was served. */
    private static String get(String path, String... headers) throws IOException {
        SyncHttpConnection c = open(path, "GET", headers);
        try {
            // Any status other than 200 fails the test, and the finally block closes the
            // connection even when the assertion or the read throws.
            assertEquals(200, c.getResponseCode());
            return read(c.openInputStream());
        } finally {
            c.close();
        }
    }

    private static String read(InputStream in) throws IOException {
        // A null stream stays null, which is how fromCache callers see that nothing was served.
        return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String fromCache(String path) throws IOException {
        // Forcing the from-cache policy keeps the service out of the answer, so assertNull on the
        // result means the item is not cached.
        return get(path, "X-Sync-Fetch-Policy", "from-cache");
    }

    @Test
    void getServesFromServiceThenFromCacheWithHeaders() throws Exception {
        write("hc-get", "POST", "{\"title\":\"one\"}").close();
        SyncHttpConnection c = open("hc-get/1", "GET", "X-Sync-Fetch-Policy", "from-service");
        // The count is taken after open but before getResponseCode, so before + 1 shows that this
        // from-service GET alone reached the server.
        int before = server.getRequestCount();
        assertEquals(200, c.getResponseCode());
        assertEquals(before + 1, server.getRequestCount());
        JSONObject json = new JSONObject(read(c.openInputStream()));
        assertEquals("one", json.getString("title"));
        assertEquals(json.getString("etag"), c.getHeaderField("ETag"));
        assertTrue(c.getHeaderField("content-type").startsWith("application/json"));
        // With a default of -1, a missing header still gives a number; the cached read must then
        // report one more hit while the request count stays at before + 1.
        int hits = c.getHeaderFieldInt("X-Sync-Cache-Hit-Count", -1);
        c.close();

        c = open("hc-get/1", "GET", "X-Sync-Fetch-Policy", "from-cache");
        assertEquals(200, c.getResponseCode());
        assertEquals("one", new JSONObject(read(c.openInputStream())).getString("title"));
        assertEquals(hits + 1, c.getHeaderFieldInt("X-Sync-Cache-Hit-Count", -1));
        assertEquals(before + 1, server.getRequestCount());
        c.close();
        // Once the connection is closed, asking for its response code throws IOException.
        assertThrows(IOException.class, c::getResponseCode);
    }

    @Test
    void writesChangeTheServerAndPatchMerges() throws Exception {
        SyncHttpConnection c = write("hc-write", "POST", "{\"a\":1,\"b\":2}");
        assertEquals(201, c.getResponseCode());
        // The first item posted to a fresh collection is answered with 201 and the uri
        // /hc-write/1.
        assertEquals("/hc-write/1", new JSONObject(read(c.openInputStream())).getString("uri"));
        c.close();

        // PUT replaces the whole item, so b is gone afterwards, while the later PATCH merges: a
        // keeps 10 and c is added.
        c = write("hc-write/1", "PUT", "{\"a\":10}");
        assertEquals(200, c.getResponseCode());
        c.close();
        JSONObject json = new JSONObject(get("hc-write/1"));
        assertEquals(10, json.getInt("a"));
        assertFalse(json.has("b"));

        c = write("hc-write/1", "PATCH", "{\"c\":3}");
        assertEquals(200, c.getResponseCode());
        c.close();
        json = new JSONObject(get("hc-write/1"));
        assertEquals(10, json.getInt("a"));
        assertEquals(3, json.getInt("c"));

        c = open("hc-write/1", "DELETE");
        assertEquals(200, c.getResponseCode());
        c.close();
        // After DELETE the cache serves no body, so the cached copy went too; a GET to the service
        // then gets 404 with a body mentioning "no item".
        assertNull(fromCache("hc-write/1"));
        c = open("hc-write/1", "GET");
        assertEquals(404, c.getResponseCode());
        assertTrue(read(c.openInputStream()).contains("no item"));
        c.close();
    }

    @Test
    void dontCacheServesWithoutCaching() throws Exception {
        write("hc-nocache", "POST", "{\"x\":1}", "X-Sync-Dont-Cache", "true").close();
        assertNull(fromCache("hc-nocache/1"));
        assertNotNull(get("hc-nocache/1", "X-Sync-Dont-Cache", "true"));
        assertNull(fromCache("hc-nocache/1"));
        // Only "true" counts for X-Sync-Dont-Cache: with "yes" the answer is cached, and the
        // following fromCache finds it.
        assertNotNull(get("hc-nocache/1", "X-Sync-Dont-Cache", "yes"));
        assertNotNull(fromCache("hc-nocache/1"));
    }

    @Test
    void cacheMissOrExpiryGoesToServiceOnlyWhenExpired() throws Exception {
        write("hc-expiry", "POST", "{\"x\":1}").close();
        String[] missOrExpiry = {"X-Sync-Fetch-Policy", "service-on-cache-miss-or-expiry"};
        // cached with an expiry of now: the next such fetch goes to the service
        get("hc-expiry/1", "X-Sync-Expiration-Policy", "expire-after", "X-Sync-Expire-After-Duration", "0");
        int before = server.getRequestCount();
        assertNotNull(get("hc-expiry/1", missOrExpiry));
        assertEquals(before + 1, server.getRequestCount());
        // that answer was cached under the default policy, which never expires
        assertNotNull(get("hc-expiry/1", missOrExpiry));
        assertEquals(before + 1, server.getRequestCount());
    }

    @Test
    void fromCacheScheduleRefreshServesCacheThenRefreshesInBackground() throws Exception {
        write("hc-bg", "POST", "{\"v\":\"old\"}").close();
        // The PUT bypasses the cache, so the service now holds "new" while the cache still holds
        // "old" from the POST.
        write("hc-bg/1", "PUT", "{\"v\":\"new\"}", "X-Sync-Dont-Cache", "true").close();
        CountDownLatch heard = new CountDownLatch(1);
        AtomicReference<SyncResource> refreshed = new AtomicReference<>();
        // Only onResourceUpdatedInBackground matters here: it keeps the refreshed resource and
        // releases the latch the test waits on.
        settings.setSynchronizerCallback(new SyncCacheLifeCycleListener() {
            public void onResourceRefreshed(SyncResource resource) {
            }

            public void onResourceUpdatedInBackground(SyncResource resource, SyncError error) {
                refreshed.set(resource);
                heard.countDown();
            }

            public void onCacheRefreshCompleted() {
            }
        });
        try {
            int before = server.getRequestCount();
            // The body is read without asking for the response code, and the count taken just
            // before lets the test check that exactly one request, the background refresh, reached
            // the server.
            SyncHttpConnection c = open("hc-bg/1", "GET", "X-Sync-Fetch-Policy", "form-cache-schedule-refresh");
            assertEquals("old", new JSONObject(read(c.openInputStream())).getString("v"));
            String misses = c.getHeaderField("X-Sync-Cache-Miss-Count");
            assertTrue(heard.await(20, TimeUnit.SECONDS), "no background refresh");
            // the refresh answers on a connection of its own: this one keeps its answer
            assertEquals(misses, c.getHeaderField("X-Sync-Cache-Miss-Count"));
            c.close();
            assertEquals(before + 1, server.getRequestCount());
            // The refreshed resource carries the service's "new" value, and the cache was updated
            // with it as well.
            assertEquals("new", new JSONObject(read(refreshed.get().getDataStream())).getString("v"));
            assertEquals("new", new JSONObject(fromCache("hc-bg/1")).getString("v"));
        } finally {
            // The callback lives on the shared settings, so it is cleared to keep it out of later
            // tests.
            settings.setSynchronizerCallback(null);
        }
    }

    @Test
    void refreshHeadersReconfigureTheRefreshPolicy() throws Exception {
        write("hc-refresh", "POST", "{}").close();
        try {
            get("hc-refresh/1", "X-Sync-Refresh-Policy", "periodically-refresh-expired-items",
                    "X-Sync-Refresh-Interval", "3600");
            // Headers on an ordinary GET change the shared settings themselves, not only that one
            // request.
            assertEquals(3, settings.getRefreshPolicy());
            assertEquals(3600, settings.getRefreshInterval());
        } finally {
            // policy 1 again, and the refresh timer stopped
            get("hc-refresh/1", "X-Sync-Refresh-Policy", "refresh-none", "X-Sync-Refresh-Interval", "0");
        }
        // These checks run after the finally block, confirming the restoring GET took effect.
        assertEquals(1, settings.getRefreshPolicy());
        assertEquals(0, settings.getRefreshInterval());
    }

    @Test
    void offlineFetchIfOnlineIsServedFromCache() throws Exception {
        write("hc-offline", "POST", "{\"x\":1}").close();
        String[] ifOnline = {"X-Sync-Fetch-Policy", "from-service-if-online"};
        int before = server.getRequestCount();
        assertNotNull(get("hc-offline/1", ifOnline));
        assertEquals(before + 1, server.getRequestCount());
        // Setting this property makes sync.isOffline() true, so an if-online fetch falls back to
        // the cache and the request count stays at before + 1.
        System.setProperty("sync.device.offline", "true");
        try {
            assertTrue(sync.isOffline());
            assertEquals(1, new JSONObject(get("hc-offline/1", ifOnline)).getInt("x"));
            Result r = new Result();
            // The same offline fallback is checked through the worker API, with the answer waited
            // for on a Result callback.
            sync.getJsonObject("hc-offline/1", policy(102), r);
            assertEquals(200, r.await().status);
            assertEquals(1, new JSONObject(((JsonResourceObject) r.resource).getJson()).getInt("x"));
            assertEquals(before + 1, server.getRequestCount());
        } finally {
            // The property is process-wide, so it is cleared even on failure, and isOffline() must
            // then read false again.
            System.clearProperty("sync.device.offline");
        }
        assertFalse(sync.isOffline());
    }
}
