package oracle.mobile.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import oracle.mobile.cloud.internal.JsonResourceObject;

import org.junit.jupiter.api.Test;

class SmokeTest extends SyncTestSupport {

    @Test
    void postThenGet() throws Exception {
        JsonResourceObject o = new JsonResourceObject();
        o.setJson("{\"a\":1}");
        Result posted = new Result();
        sync.postObject(o, "smoke", policy(101), posted);
        assertEquals(201, posted.await().status);
        Result got = new Result();
        sync.getJsonObject(posted.resource.getUri(), policy(101), got);
        assertEquals(200, got.await().status);
    }
}
