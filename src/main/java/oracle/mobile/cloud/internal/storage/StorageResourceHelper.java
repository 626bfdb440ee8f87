/*
 * Builds objects and collections from the service's JSON through the shared readMembers and
 * readLinks. Store keys come from getPathFromLocation, which turns absolute or base-relative URLs
 * into paths without a leading slash. Class names kept with stored resources resolve through the
 * registry that init fills, with the class loader as fallback. Collections keep their raw response
 * bytes so buildCollectionObjects can rebuild their members later.
 */
package oracle.mobile.cloud.internal.storage;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.mobile.cloud.internal.JsonResourceObject;
import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.ResourceLink;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.rest.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Builds resources from the service's JSON and the store's rows, and copies them for writing.
 * Object JSON: the object itself, with an optional "links" array of {"name", "uri"}. Collection
 * JSON: the members in the array named by the entries name ("items" when none), each with its
 * "uri", its "etag" and "deleted": true for a tombstone.
 */
public final class StorageResourceHelper {
    /**
     * Class name to Class; written by init and read by classForName, both synchronized on the
     * class.
     */
    private static final Map registeredTypes = new HashMap();

    private StorageResourceHelper() {
    }

    /**
     * Registers the resource classes the store rebuilds by name.
     */
    public static synchronized void init(Class[] types, Class[] collectionTypes) {
        // A later registration of the same name replaces the earlier one.
        for (int i = 0; i < types.length; i++)
            registeredTypes.put(types[i].getName(), types[i]);
        for (int i = 0; i < collectionTypes.length; i++)
            registeredTypes.put(collectionTypes[i].getName(), collectionTypes[i]);
    }

    /**
     * The class of that name: a registered one, else one the class loader finds (an app's own
     * JsonResourceObject subclass).
     */
    static synchronized Class classForName(String name) throws ClassNotFoundException {
        Class type = (Class) registeredTypes.get(name);
        return type != null ? type : Class.forName(name);
    }

    public static void setReadonly(SyncResource resource, boolean readonly) {
        resource.setReadonly(readonly);
    }

    /**
     * Besides what copyTo copies, the content type and file path are set on the copy explicitly.
     */
    public static ResourceFile cloneResourceFileForWrite(ResourceFile file) throws Exception {
        ResourceFile copy = new ResourceFile();
        file.copyTo(copy);
        copy.setContentType(file.getContentType());
        copy.setFilePath(file.getFilePath());
        return copy;
    }

    /**
     * Copies the response headers as String values (a list's first one), leaving out the status
     * line's null key.
     */
    public static void copyHeadersToResource(Map headers, SyncResource resource) {
        Map copy = new HashMap();
        for (Iterator iter = headers.keySet().iterator(); iter.hasNext();) {
            Object key = iter.next();
            Object value = headers.get(key);
            if (key == null || value == null)
                continue;
            if (value instanceof List) {
                if (((List) value).isEmpty())
                    continue;
                // For {"ETag": ["\"a\"", "\"b\""]} only "\"a\"" is kept; an empty list drops the
                // header.
                value = ((List) value).get(0);
            }
            copy.put(key, value.toString());
        }
        resource.setHeaders(copy);
    }

    /**
     * The store key of a location: its path relative to the base URL, without a leading slash.
     */
    public static String getPathFromLocation(String baseURL, String location) throws Exception {
        String path = location;
        if (baseURL != null && location.toUpperCase(Locale.US).startsWith(baseURL.toUpperCase(Locale.US))) {
            path = location.substring(baseURL.length());
        } else if (location.startsWith("http://") || location.startsWith("https://")) {
            URL url = new URL(location);
            path = url.getFile();
        }
        if (baseURL != null && path.startsWith("/")) {
            String basePath = new URL(baseURL).getPath();
            if (basePath.length() > 1 && path.startsWith(basePath))
                path = path.substring(basePath.length());
        }
        // Every leading slash goes, so a location equal to the base gives "".
        while (path.startsWith("/"))
            path = path.substring(1);
        return path;
    }

    public static ResourceObject createResourceObjectFromJSon(String baseURL, Class objectClass, JSONObject json, Date date, Response response) throws Exception {
        ResourceObject object = newObject(objectClass, json);
        // The Location header wins over the response URL; with no response the URI stays unset.
        String location = response == null ? null : headerValue(response.getHeaders(), "Location");
        if (location == null && response != null)
            location = response.getUrl();
        if (location != null)
            object.setUri(getPathFromLocation(baseURL, location));
        if (response != null) {
            object.setETag(headerValue(response.getHeaders(), "ETag"));
            copyHeadersToResource(response.getHeaders(), object);
        }
        object.setLastSyncTime(date);
        return object;
    }

    public static ResourceCollection createResourceCollectionFromJSon(String baseURL, Class collectionClass, Class elementClass, JSONObject json, String path, Date date, String etag, String entriesName, Map headers, Response response) throws Exception {
        // The collection class needs a no-argument constructor that can be reached from here, or
        // this throws.
        ResourceCollection collection = (ResourceCollection) collectionClass.getDeclaredConstructor().newInstance();
        collection.setUri(path);
        collection.setETag(etag);
        collection.setLastSyncTime(date);
        collection.setElementType(elementClass.getName());
        collection.setEntriesPropertyName(entriesName);
        if (headers != null)
            copyHeadersToResource(headers, collection);
        collection.setLinks(readLinks(json));
        collection.setObjects(readMembers(baseURL, elementClass, json, entriesName, date));
        // The response's own bytes are kept when there are any; otherwise the parsed JSON is
        // written back as UTF-8 text.
        collection.setResponseData(response != null && response.getResponseData().length > 0
                ? response.getResponseData() : json.toString().getBytes("UTF-8"));
        return collection;
    }

    /**
     * Builds the members of a collection from its response data (or cache file bytes).
     */
    public static List buildCollectionObjects(ResourceCollection collection, byte[] data) throws Exception {
        // The data must hold a JSON object at the top; an array or other value makes the cast
        // throw.
        JSONObject json = (JSONObject) new JSONTokener(new String(data, "UTF-8")).nextValue();
        // A collection stored without an element type builds plain JsonResourceObject members.
        Class elementClass = collection.getElementType() == null ? JsonResourceObject.class : classForName(collection.getElementType());
        // Member URIs are made relative to the base URL in the current settings.
        String baseURL = SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().getBaseURL();
        return readMembers(baseURL, elementClass, json, collection.getEntriesPropertyName(), collection.getLastSyncTime());
    }

    public static String serializeResourceObject(ResourceObject object) throws JSONException {
        // Any other object, or one with no JSON text, is written as "{}".
        if (object instanceof JsonResourceObject && ((JsonResourceObject) object).getJson() != null)
            return ((JsonResourceObject) object).getJson();
        return "{}";
    }

    /**
     * A new object of the class with the JSON text and the links it names.
     */
    static ResourceObject newObject(Class objectClass, JSONObject json) throws Exception {
        // A null class means JsonResourceObject; a class that is not a JsonResourceObject comes
        // back without JSON or links.
        ResourceObject object = (ResourceObject) (objectClass == null ? JsonResourceObject.class : objectClass).getDeclaredConstructor().newInstance();
        if (object instanceof JsonResourceObject) {
            ((JsonResourceObject) object).setJson(json.toString());
            ((JsonResourceObject) object).setLinks(readLinks(json));
        }
        return object;
    }

    private static List readMembers(String baseURL, Class elementClass, JSONObject json, String entriesName, Date date) throws Exception {
        List members = new ArrayList();
        // An empty or null entries name reads "items"; a missing array gives an empty list, not an
        // error.
        JSONArray entries = json.optJSONArray(entriesName == null || entriesName.length() == 0 ? "items" : entriesName);
        for (int i = 0; entries != null && i < entries.length(); i++) {
            // getJSONObject throws for an entry that is not an object, so one bad entry fails the
            // whole collection.
            JSONObject entry = entries.getJSONObject(i);
            ResourceObject member = newObject(elementClass, entry);
            if (entry.has("uri"))
                member.setUri(getPathFromLocation(baseURL, entry.getString("uri")));
            member.setETag(entry.optString("etag", null));
            member.setLastSyncTime(date);
            // A "deleted" flag on a member that is not a JsonResourceObject is ignored.
            if (entry.optBoolean("deleted", false) && member instanceof JsonResourceObject)
                ((JsonResourceObject) member).setTombstone(true);
            members.add(member);
        }
        return members;
    }

    private static List readLinks(JSONObject json) {
        List links = new ArrayList();
        JSONArray array = json.optJSONArray("links");
        for (int i = 0; array != null && i < array.length(); i++) {
            // Link entries that are not objects are skipped; a missing "name" or "uri" becomes
            // null.
            JSONObject link = array.optJSONObject(i);
            if (link != null)
                links.add(new ResourceLink(link.optString("name", null), link.optString("uri", null)));
        }
        return links;
    }

    /**
     * A header's value, its name matched without regard to case (a list's first value).
     */
    static String headerValue(Map headers, String name) {
        // The first key that matches wins, and a null key is passed over.
        for (Iterator iter = headers.keySet().iterator(); iter.hasNext();) {
            Object key = iter.next();
            if (key != null && name.equalsIgnoreCase(key.toString())) {
                Object value = headers.get(key);
                if (value instanceof List)
                    return ((List) value).isEmpty() ? null : (String) ((List) value).get(0);
                return (String) value;
            }
        }
        return null;
    }
}
