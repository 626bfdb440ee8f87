/*
 * Stand-in for the sync service backend, not the real server: a small in-memory REST server on
 * NanoHTTPD for the tests, the example and manual tries. Everything it serves comes from what
 * clients sent to it: JSON items and uploaded files in collections at /<name>, with ETags,
 * conditional requests, the sync resource-type headers and optional basic authentication.
 */
package oracle.mobile.cloud.stub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubBackendServer extends NanoHTTPD {
    private static final String JSON = "application/json";

    private final String expectedAuth;
    private final String typeHeader;
    private final Map<String, Map<String, Item>> store = new LinkedHashMap<>();
    private final Map<String, Integer> nextIds = new LinkedHashMap<>();
    private final Map<String, String> extraHeaders = new LinkedHashMap<>();
    private final AtomicInteger requestCount = new AtomicInteger();

    private static class Item {
        JSONObject json;
        byte[] bytes;
        String contentType;
    }

    public StubBackendServer(int port, String user, String password, boolean mobileSyncHeaders) {
        super("127.0.0.1", port);
        this.expectedAuth = user == null || password == null ? null : "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.typeHeader = mobileSyncHeaders ? "Oracle-Mobile-Sync-Resource-Type" : "X-OPCSS-ResourceType";
    }

    @Override
    public void start() throws IOException {
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    /** Number of requests that reached the server so far. */
    public int getRequestCount() {
        return requestCount.get();
    }

    /** Adds a fixed header to every JSON answer; a null value removes it again. */
    public void setExtraHeader(String name, String value) {
        synchronized (extraHeaders) {
            if (value == null) {
                extraHeaders.remove(name);
            } else {
                extraHeaders.put(name, value);
            }
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        requestCount.incrementAndGet();
        Map<String, String> headers = session.getHeaders();
        byte[] body;
        try {
            // A body without Content-Length, such as a chunked one, is read as empty here, though
            // HTTP lets a request body be chunked.
            String length = headers.get("content-length");
            body = length == null ? new byte[0] : session.getInputStream().readNBytes(Integer.parseInt(length.trim()));
        } catch (IOException | NumberFormatException e) {
            return error(Response.Status.BAD_REQUEST, "unreadable request body");
        }
        if (expectedAuth != null && !expectedAuth.equals(headers.get("x-sync-authorization"))) {
            return error(Response.Status.UNAUTHORIZED, "authorization required");
        }
        String method = session.getMethod() == null ? "" : session.getMethod().name();
        String override = headers.get("x-http-method-override");
        if (override != null && !override.isBlank()) {
            method = override.trim().toUpperCase();
        }
        String[] parts = session.getUri().replaceAll("^/+|/+$", "").split("/+");
        if (parts.length == 0 || parts[0].isEmpty() || parts.length > 3
                || (parts.length == 3 && !parts[2].equals("content"))) {
            return error(Response.Status.NOT_FOUND, "no such resource");
        }
        try {
            synchronized (store) {
                if (parts.length == 1) {
                    return collection(method, parts[0], headers, body);
                } else if (parts.length == 2) {
                    return item(method, parts[0], parts[1], headers, body);
                }
                return content(method, parts[0], parts[1], headers);
            }
        } catch (RuntimeException e) {
            return error(Response.Status.BAD_REQUEST, String.valueOf(e.getMessage()));
        }
    }

    private Response collection(String method, String name, Map<String, String> headers, byte[] body) {
        Map<String, Item> items = store.getOrDefault(name, new LinkedHashMap<>());
        if (method.equals("GET")) {
            JSONArray array = new JSONArray();
            for (Item item : items.values()) {
                array.put(item.json);
            }
            byte[] bytes = new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8);
            String etag = etag(bytes);
            if (etag.equals(headers.get("if-none-match"))) {
                return notModified(etag, true);
            }
            Response response = json(Response.Status.OK, bytes, "collection", etag);
            response.addHeader("X-Sync-Collection-Entries-Name", "items");
            return response;
        }
        if (!method.equals("POST")) {
            return error(Response.Status.METHOD_NOT_ALLOWED, method + " not allowed on a collection");
        }
        String id = String.valueOf(nextIds.getOrDefault(name, 1));
        Item item = new Item();
        String contentType = headers.getOrDefault("content-type", "");
        if (contentType.toLowerCase().startsWith("multipart/form-data")) {
            if (!parseUpload(contentType, body, item)) {
                return error(Response.Status.BAD_REQUEST, "no file part in the multipart body");
            }
        } else {
            item.json = parseJson(body);
        }
        store.computeIfAbsent(name, k -> new LinkedHashMap<>()).put(id, item);
        nextIds.put(name, Integer.parseInt(id) + 1);
        Response response = itemAnswer(Response.Status.CREATED, name, id, item, true);
        response.addHeader("Location", "/" + name + "/" + id);
        return response;
    }

    private Response item(String method, String name, String id, Map<String, String> headers, byte[] body) {
        Map<String, Item> items = store.get(name);
        Item item = items == null ? null : items.get(id);
        if (method.equals("PUT") && item == null) {
            item = new Item();
            item.json = parseJson(body);
            store.computeIfAbsent(name, k -> new LinkedHashMap<>()).put(id, item);
            if (id.matches("\\d{1,9}") && Integer.parseInt(id) >= nextIds.getOrDefault(name, 1)) {
                nextIds.put(name, Integer.parseInt(id) + 1);
            }
            return itemAnswer(Response.Status.CREATED, name, id, item, true);
        }
        if (item == null) {
            return error(Response.Status.NOT_FOUND, "no item /" + name + "/" + id);
        }
        String etag = item.json.getString("etag");
        if (method.equals("GET")) {
            return etag.equals(headers.get("if-none-match")) ? notModified(etag, true)
                    : itemAnswer(Response.Status.OK, name, id, item, false);
        }
        String ifMatch = headers.get("if-match");
        // If-Match is compared as one whole string, so an ETag list or a weak ETag never matches
        // here, though HTTP allows both.
        if (ifMatch != null && !ifMatch.equals("*") && !ifMatch.equals(etag)) {
            return error(Response.Status.PRECONDITION_FAILED, "ETag does not match");
        }
        switch (method) {
            case "PUT":
                item.json = parseJson(body);
                return itemAnswer(Response.Status.OK, name, id, item, true);
            case "PATCH":
                JSONObject changes = parseJson(body);
                for (String key : changes.keySet()) {
                    item.json.put(key, changes.get(key));
                }
                return itemAnswer(Response.Status.OK, name, id, item, true);
            case "DELETE":
                items.remove(id);
                Response response = json(Response.Status.OK,
                        new JSONObject().put("deleted", true).put("uri", "/" + name + "/" + id).toString()
                                .getBytes(StandardCharsets.UTF_8), "item", null);
                response.addHeader("Link", "</" + name + ">; rel=\"invalidates\"");
                return response;
            default:
                return error(Response.Status.METHOD_NOT_ALLOWED, method + " not allowed on an item");
        }
    }

    private Response content(String method, String name, String id, Map<String, String> headers) {
        Map<String, Item> items = store.get(name);
        Item item = items == null ? null : items.get(id);
        if (item == null || item.bytes == null) {
            return error(Response.Status.NOT_FOUND, "no file content at /" + name + "/" + id);
        }
        if (!method.equals("GET")) {
            return error(Response.Status.METHOD_NOT_ALLOWED, method + " not allowed on file content");
        }
        String etag = etag(item.bytes);
        if (etag.equals(headers.get("if-none-match"))) {
            return notModified(etag, false);
        }
        Response response = newFixedLengthResponse(Response.Status.OK, item.contentType,
                new ByteArrayInputStream(item.bytes), item.bytes.length);
        response.addHeader("ETag", etag);
        return response;
    }

    /** Answers an item; on writes first stamps uri and a fresh etag and adds the invalidates link. */
    private Response itemAnswer(Response.Status status, String name, String id, Item item, boolean write) {
        if (write) {
            item.json.remove("etag");
            item.json.put("uri", "/" + name + "/" + id);
            item.json.put("etag", etag((item.json.toString() + (item.bytes == null ? "" : etag(item.bytes)))
                    .getBytes(StandardCharsets.UTF_8)));
        }
        Response response = json(status, item.json.toString().getBytes(StandardCharsets.UTF_8), "item",
                item.json.getString("etag"));
        if (write) {
            response.addHeader("Link", "</" + name + ">; rel=\"invalidates\"");
        }
        return response;
    }

    private boolean parseUpload(String contentType, byte[] body, Item item) {
        String boundary = null;
        for (String param : contentType.split(";")) {
            param = param.trim();
            if (param.toLowerCase().startsWith("boundary=")) {
                boundary = param.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            return false;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] separator = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int end = headersEnd < 0 ? -1 : indexOf(body, separator, headersEnd + 4);
            if (end < 0) {
                return false;
            }
            String partHeaders = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            String fileName = null;
            String type = "application/octet-stream";
            for (String line : partHeaders.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:") && lower.contains("filename=")) {
                    fileName = line.substring(lower.indexOf("filename=") + 9).split(";")[0].trim().replace("\"", "");
                } else if (lower.startsWith("content-type:") && !line.substring(13).isBlank()) {
                    type = line.substring(13).trim();
                }
            }
            if (fileName != null) {
                item.bytes = Arrays.copyOfRange(body, headersEnd + 4, end);
                item.contentType = type;
                item.json = new JSONObject().put("name", fileName).put("type", "file").put("size", item.bytes.length);
                return true;
            }
            start = end + 2;
        }
        return false;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static JSONObject parseJson(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static String etag(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.append('"').toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Response json(Response.Status status, byte[] bytes, String resourceType, String etag) {
        Response response = newFixedLengthResponse(status, JSON, new ByteArrayInputStream(bytes), bytes.length);
        if (resourceType != null) {
            response.addHeader(typeHeader, resourceType);
        }
        if (etag != null) {
            response.addHeader("ETag", etag);
        }
        synchronized (extraHeaders) {
            extraHeaders.forEach(response::addHeader);
        }
        return response;
    }

    private Response notModified(String etag, boolean withExtraHeaders) {
        Response response = newFixedLengthResponse(Response.Status.NOT_MODIFIED, null,
                new ByteArrayInputStream(new byte[0]), 0);
        response.addHeader("ETag", etag);
        if (withExtraHeaders) {
            synchronized (extraHeaders) {
                extraHeaders.forEach(response::addHeader);
            }
        }
        return response;
    }

    private Response error(Response.Status status, String message) {
        return json(status, new JSONObject().put("status", status.getRequestStatus()).put("message", message)
                .toString().getBytes(StandardCharsets.UTF_8), null, null);
    }

    public static void main(String[] args) throws Exception {
        int port = 8080;
        String user = null;
        String password = null;
        boolean mobileSyncHeaders = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--user") && i + 1 < args.length) {
                user = args[++i];
            } else if (args[i].equals("--password") && i + 1 < args.length) {
                password = args[++i];
            } else if (args[i].equals("--mobile-sync-headers")) {
                mobileSyncHeaders = true;
            } else {
                port = Integer.parseInt(args[i]);
            }
        }
        StubBackendServer server = new StubBackendServer(port, user, password, mobileSyncHeaders);
        server.start();
        System.out.println("Stub backend listening on http://localhost:" + server.getListeningPort());
        Thread.currentThread().join();
    }
}
