package oracle.mobile.cloud.internal.rest;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * What a REST call gave back: the status, the headers and the body, held as bytes, as a saved
 * file or as an open stream; or the exception that stopped it.
 */
public class Response {
    private final String url;
    /**
     * Stays -1 for a Response built from an exception.
     */
    private int status = -1;
    private Map headers = new HashMap();
    private byte[] responseData = new byte[0];
    private String savedFilePath = "";
    private InputStream bodyStream;
    private Exception exception;

    public Response(String url, int status, Map headers, byte[] data) {
        this(url, status, headers);
        // Never null: null data becomes an empty array, so getResponseString gives "" rather than
        // failing.
        this.responseData = data == null ? new byte[0] : data;
    }

    public Response(String url, int status, Map headers, String savedFilePath) {
        this(url, status, headers);
        this.savedFilePath = savedFilePath == null ? "" : savedFilePath;
    }

    public Response(String url, int status, Map headers, InputStream bodyStream) {
        this(url, status, headers);
        this.bodyStream = bodyStream;
    }

    /**
     * Status -1, empty headers and no body. Only this constructor sets the exception.
     */
    public Response(String url, Exception exception) {
        this.url = url;
        this.exception = exception;
    }

    private Response(String url, int status, Map headers) {
        this.url = url;
        this.status = status;
        // Null headers keep the empty map, so getHeaders never gives null.
        if (headers != null)
            this.headers = headers;
    }

    public String getUrl() {
        return url;
    }

    public int getStatus() {
        return status;
    }

    public Map getHeaders() {
        return headers;
    }

    public byte[] getResponseData() {
        // The held array itself, not a copy; changing it changes this response.
        return responseData;
    }

    /**
     * The body bytes as UTF-8 text; "" when there are none.
     */
    public String getResponseString() throws UnsupportedEncodingException {
        return new String(responseData, "UTF-8");
    }

    /**
     * Where the body was saved; "" when it was not saved to a file.
     */
    public String getSavedFilePath() {
        return savedFilePath;
    }

    public InputStream getBodyStream() {
        return bodyStream;
    }

    public Exception getException() {
        return exception;
    }
}
