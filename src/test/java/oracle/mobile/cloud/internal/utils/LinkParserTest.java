/*
 * Checks that LinkParser returns, in order, only the URIs whose rel is invalidates, whether quoted
 * or not and wherever rel stands among the parameters. On a malformed header it keeps what it had
 * parsed before the fault.
 */
package oracle.mobile.cloud.internal.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class LinkParserTest {

    private static List uris(String header) {
        return new LinkParser(header).extractInvalidatedUris();
    }

    @Test
    void keepsOnlyInvalidatesLinks() {
        assertEquals(List.of("/a", "/c", "/d", "/e"), uris("</a>; rel=\"invalidates\", </b>; rel=\"next\","
                + " </c>; title=\"t\"; rel=\"invalidates\", </d>; rel=invalidates, </e>; rel=invalidates"));
    }

    @Test
    void malformedHeadersGiveWhatWasParsedSoFar() {
        String first = "</a>; rel=\"invalidates\", ";
        assertEquals(List.of("/a"), uris(first + "</b; rel=\"invalidates\""));
        assertEquals(List.of("/a"), uris(first + "</b>; rel"));
        assertEquals(List.of("/a"), uris(first + "</b>; rel=\"invalidates"));
        assertEquals(List.of("/a"), uris(first + "</b>; rel="));
        // Without the comma, the second link is dropped and only the first is returned.
        assertEquals(List.of("/a"), uris("</a>; rel=\"invalidates\" </b>; rel=\"invalidates\""));
    }
}
