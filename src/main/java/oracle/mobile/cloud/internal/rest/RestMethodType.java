package oracle.mobile.cloud.internal.rest;

/**
 * Method codes of the requests: 1 GET, 2 POST, 3 PUT, 4 DELETE, 5 PATCH.
 */
public final class RestMethodType {
    private static final String[] VERBS = { "GET", "POST", "PUT", "DELETE", "PATCH" };

    private RestMethodType() {
    }

    public static String getVerbFromType(int type) {
        // Code 1 is index 0. A code of 0, a negative code or one above 5 gives "UNKNOWN".
        return (type >= 1 && type <= VERBS.length) ? VERBS[type - 1] : "UNKNOWN";
    }
}
