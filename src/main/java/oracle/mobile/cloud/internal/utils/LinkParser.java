/*
 * Pulls the URIs marked rel="invalidates" out of an HTTP Link header. The constructor stores the
 * header, and extractInvalidatedUris walks it one character at a time. It hands each attribute to
 * parseAttributes, which moves the same index field forward. The index is never reset, so a second
 * call carries on from where the first stopped. On malformed input it logs an error and returns
 * the URIs found so far.
 */
package oracle.mobile.cloud.internal.utils;

import java.util.ArrayList;
import java.util.List;

public class LinkParser {
    /**
     * Cuts the package name and its dot off the full class name, so
     * "oracle.mobile.cloud.internal.utils.LinkParser" becomes "LinkParser".
     */
    private static String TAG = LinkParser.class.getName().substring(LinkParser.class.getPackage().getName().length()+1);
    /**
     * Read position in header, shared by both parsing methods.
     */
    private int index;
    private String header;
    ArrayList invalidatedUris = new ArrayList();

    /**
     * This is a parser that can take HTTP headers like this LINK below and extract out
     * the invalidates references.
     * <p>
     * LINK:
     * <</favorite/143E1D625BEB1A388A3B0ED392ADF/item/1>; rel="invalidates", </favorite/finished>; rel="invalidates", </favorite/143E1D625BEB1A388A3B0ED392ADF/invalidate>; rel="invalidates">
     */
    public LinkParser(String header) {
        this.header=header;
    }

    /**
     * Parse the Link header and extract out by iterating through each Linked entity
     */
    public List extractInvalidatedUris() {
        String uri = null;
        // Example: `</a>; rel="invalidates", </b>; rel=next` yields ["/a"].
        while (index < header.length()) {
            char ch = header.charAt(index);
            switch (ch) {
                case '<':
                    int linkEnd = header.indexOf('>', index);
                    // A second link before a comma, or a link with no closing '>', ends parsing.
                    if (uri != null || linkEnd == -1) {
                        if (oracle.mobile.cloud.internal.concrete.Logger.isLoggable(2)) {
                            oracle.mobile.cloud.internal.concrete.Logger.error(TAG, "Bad URI tag: " + header);
                        }
                        return invalidatedUris;
                    }
                    uri = header.substring(index + 1, linkEnd);
                    index = linkEnd + 1;
                    break;
                case ';':
                case ' ':
                case '\n':
                    index++;
                    break;
                case ',':
                    index++;
                    // Clearing uri lets the next entry open a new link.
                    uri = null;
                    break;
                default:
                    // Any other character starts an attribute name; parseAttributes moves index
                    // past the value.
                    if (!parseAttributes(uri)) {
                        return invalidatedUris;
                    }
             }  // switch
        }
        return invalidatedUris;
    }

    /**
     * Parse past the Attributes on the Link.
     */
    public boolean parseAttributes(String uri) {
        int equals = header.indexOf('=', index);
        // An attribute needs an '=' with at least one character after it.
        if (equals == -1 || equals + 1 >= header.length()) {
           if (oracle.mobile.cloud.internal.concrete.Logger.isLoggable(2)) {
            oracle.mobile.cloud.internal.concrete.Logger.error(TAG, "Bad Attributes: " + header);
           }
           return false;
        }
        String attributeName = header.substring(index, equals).trim();
        index = equals + 1;
        String value = "";
        if (index < header.length()) {
            // An unquoted value runs up to the next ',' or ';' and is not trimmed, so
            // "rel=invalidates ," gives "invalidates " and fails the match below.
            if (header.charAt(index) != '"') {
                StringBuffer builder = new StringBuffer();
                char ch;
                while ((index < header.length()) &&
                       ((ch = header.charAt(index)) != ',') &&
                       (ch != ';')) {
                    builder.append(ch);
                    index++;
                }
                value = builder.toString();
            } else {
              if (index + 1 >= header.length()) {
                if (oracle.mobile.cloud.internal.concrete.Logger.isLoggable(2)) {
                    oracle.mobile.cloud.internal.concrete.Logger.error(TAG, "Bad Attributes: " + header);
                }

                return false;
              }
                index++;
                // A quoted value ends at the next double quote, and index moves past that quote.
                int quote = header.indexOf('"', index);
                if (quote == -1) {
                    if (oracle.mobile.cloud.internal.concrete.Logger.isLoggable(2)) {
                        oracle.mobile.cloud.internal.concrete.Logger.error(TAG, "Bad Attributes: " + header);
                    }
                    return false;
                }
                value = header.substring(index, quote);
                index = quote + 1;
            }
        }
        if (attributeName.equals("rel") && value.equals("invalidates")) {
            // If no link came before this attribute in its entry, uri is null and null is added.
            invalidatedUris.add(uri);
        }
        return true;
    }
}
