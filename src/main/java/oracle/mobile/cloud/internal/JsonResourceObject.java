/*
 * Holds one object resource as JSON text, together with its links and tombstone flag. It exposes
 * the text as a UTF-8 byte stream and copies itself field by field for writing.
 */
package oracle.mobile.cloud.internal;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An object resource that holds its JSON text. Subclasses passed to getObject or
 * getCollectionOfObjects need a public no-argument constructor.
 */
public class JsonResourceObject extends ResourceObject {
    private String json;
    private List links = new ArrayList();
    private boolean tombstone = false;

    public JsonResourceObject() {
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public List getLinks() {
        return links;
    }

    public void setLinks(List links) {
        this.links = links;
    }

    public boolean isTombstone() {
        return tombstone;
    }

    public void setTombstone(boolean tombstone) {
        this.tombstone = tombstone;
    }

    @Override
    public InputStream getDataStream() throws Exception {
        // A null json yields an empty stream rather than an exception.
        return new ResourceByteArrayInputStream(json == null ? new byte[0] : json.getBytes("UTF-8"));
    }

    public ResourceObject cloneForWrite() throws Exception {
        JsonResourceObject copy = getClass().getDeclaredConstructor().newInstance();
        copyTo(copy);
        copy.json = json;
        // The copy gets its own list, so adding or removing links on it leaves this object's list
        // unchanged; the link objects themselves are shared.
        copy.links = new ArrayList(links);
        copy.tombstone = tombstone;
        return copy;
    }
}
