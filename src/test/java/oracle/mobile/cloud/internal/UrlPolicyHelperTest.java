package oracle.mobile.cloud.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URL;

import oracle.mobile.cloud.SyncTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class UrlPolicyHelperTest extends SyncTestSupport {

    private static int fetch(UrlPolicyHelper h, String url) throws Exception {
        return h.getPolicy(new URL(url)).getFetchPolicy();
    }

    /**
     * This gives null when no redirect rule matches the URL.
     */
    private static String redirect(UrlPolicyHelper h, String url) throws Exception {
        URL u = h.getRedirectedUrl(new URL(url), "http://base.example/sync/");
        return u == null ? null : u.toString();
    }

    @Test
    void settingsPatternPolicyAppliesToMatchingUrlsOnly() throws Exception {
        // Only URLs under baseURL + "/up-pinned/" take this policy. Others keep the settings'
        // default, fetch policy 101.
        settings.getUrlPolicyHelper().add(baseURL + "/up-pinned/*", policy(100));
        assertEquals(100, sync.getSyncPolicyForUrl(new URL(baseURL + "/up-pinned/1")).getFetchPolicy());
        assertEquals(101, sync.getSyncPolicyForUrl(new URL(baseURL + "/up-other/1")).getFetchPolicy());
    }

    @Test
    void patternRules() throws Exception {
        UrlPolicyHelper h = new UrlPolicyHelper("http://h");
        h.setDefaultPolicy(policy(101));
        h.add("http://h/one/*", policy(100));
        h.add("http://h/many/**", policy(102));
        h.add("http://h/many/*/leaf", policy(103));
        h.add("http://h/tie/*/*", policy(104));
        // This is added after the wildcard pattern it ties with, to show that the order of adding
        // does not decide.
        h.add("http://h/tie/a/b", policy(105));
        h.add("http://h/mid/**/leaf", policy(106));
        h.add("http://h/mid/*", policy(100));
        // "*" is one segment, "**" any number
        assertEquals(100, fetch(h, "http://h/one/x"));
        assertEquals(101, fetch(h, "http://h/one/x/y"));
        assertEquals(102, fetch(h, "http://h/many/x/y/z"));
        // the pattern with the most tokens wins
        assertEquals(103, fetch(h, "http://h/many/x/leaf"));
        // same depth: fewer wildcards win, whatever the order found
        assertEquals(105, fetch(h, "http://h/tie/a/b"));
        assertEquals(104, fetch(h, "http://h/tie/a/c"));
        // a "**" in the middle of a pattern holds no policy at its own depth
        assertEquals(100, fetch(h, "http://h/mid/x"));
        // other host: default
        assertEquals(101, fetch(h, "http://other/one/x"));
        // the answer is a copy: changing it leaves the stored policies alone
        h.getPolicy(new URL("http://h/one/x")).setFetchPolicy(106);
        // A URL that matches no pattern also gets a copy of the default.
        h.getPolicy(new URL("http://nowhere/x")).setFetchPolicy(106);
        assertEquals(100, fetch(h, "http://h/one/x"));
        assertEquals(101, fetch(h, "http://nowhere/x"));
    }

    @Test
    void redirectRules() throws Exception {
        UrlPolicyHelper h = new UrlPolicyHelper("http://base.example/sync");
        // a candidate longer than the request URLs below must not make them throw
        h.addRedirectRule(new URL("http://long-candidate.example:8080/a/much/longer/path"), "/");
        h.addRedirectRule(new URL("http://abs.example"), "http://new.example/api/");
        h.addRedirectRule(new URL("http://rel.example"), "mobile");
        h.addRedirectRule(new URL("http://root.example"), "/");
        // the String form matches and rewrites like the URL form
        h.addRedirectRule("http://str.example:9000", "/");
        assertEquals("http://new.example/api/notes/1", redirect(h, "http://abs.example/notes/1"));
        assertEquals("http://base.example/sync/mobile/notes/1", redirect(h, "http://rel.example/notes/1"));
        assertEquals("http://base.example/sync/notes/1", redirect(h, "http://root.example/notes/1"));
        assertEquals("http://base.example/sync/notes/2", redirect(h, "http://str.example:9000/notes/2"));
        // The rule's port 9000 is part of the match, so the same host on the default port has no
        // rule.
        assertNull(redirect(h, "http://str.example/notes/2"));
        assertNull(redirect(h, "http://x.example/a"));
    }

    @Test
    void redirectRuleSendsARealRequestToItsTarget() throws Exception {
        JsonResourceObject o = new JsonResourceObject();
        o.setJson("{\"r\":1}");
        // Result's constructor is protected: from this package it is reached through a subclass
        Result posted = new Result() {};
        sync.postObject(o, "up-redirect", policy(101), posted);
        assertEquals(201, posted.await().status);
        // nothing listens on port 1, and no other test uses that authority
        settings.getUrlPolicyHelper().addRedirectRule(new URL("http://localhost:1"), baseURL);
        int before = server.getRequestCount();
        Result got = new Result() {};
        sync.getJsonObject("http://localhost:1/up-redirect/1", policy(101), got);
        assertEquals(200, got.await().status);
        assertEquals(before + 1, server.getRequestCount());
        // The stub server stamps each item's own path into "uri", so this shows the request landed
        // on baseURL.
        assertEquals("/up-redirect/1", new JSONObject(((JsonResourceObject) got.resource).getJson()).getString("uri"));
    }
}
