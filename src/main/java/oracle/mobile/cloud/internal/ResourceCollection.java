package oracle.mobile.cloud.internal;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import oracle.mobile.cloud.internal.storage.StorageResourceHelper;

/**
 * A collection resource: its member objects, its links and the response data (or cache file) it
 * was built from. Members not built yet are built from that data on the first getObjects() call.
 */
public class ResourceCollection extends SyncResource {
    /**
     * Null until set or first built. An empty list counts as built.
     */
    private List objects = null;
    private List links = new ArrayList();
    private String cacheFilePath;
    private String elementType;
    private String entriesPropertyName;
    private byte[] responseData;

    public ResourceCollection() {
    }

    /**
     * The member objects (list of ResourceObject).
     */
    public List getObjects() {
        // Built once only. Later calls return the same list even after setResponseData.
        if (objects == null) {
            try {
                byte[] data = getResponseData();
                // No data gives an empty list. A failure while building is rethrown as
                // SyncException, and objects stays null, so the next call tries again.
                objects = data == null ? new ArrayList()
                        : StorageResourceHelper.buildCollectionObjects(this, data);
            } catch (Exception e) {
                throw new SyncException(e);
            }
        }
        return objects;
    }

    public void setObjects(List objects) {
        this.objects = objects;
    }

    public List getLinks() {
        return links;
    }

    public void setLinks(List links) {
        this.links = links;
    }

    public String getCacheFilePath() {
        return cacheFilePath;
    }

    public void setCacheFilePath(String cacheFilePath) {
        this.cacheFilePath = cacheFilePath;
    }

    /**
     * Class name of the member objects.
     */
    public String getElementType() {
        return elementType;
    }

    public void setElementType(String elementType) {
        this.elementType = elementType;
    }

    public String getEntriesPropertyName() {
        return entriesPropertyName;
    }

    public void setEntriesPropertyName(String entriesPropertyName) {
        this.entriesPropertyName = entriesPropertyName;
    }

    /**
     * The raw response data, or the cache file's bytes when only that is held; null when neither.
     */
    public byte[] getResponseData() throws Exception {
        // Held bytes win over the cache file. The file is read anew on each call and its bytes are
        // not kept.
        if (responseData == null && cacheFilePath != null && new File(cacheFilePath).exists()) {
            return Files.readAllBytes(new File(cacheFilePath).toPath());
        }
        return responseData;
    }

    public void setResponseData(byte[] responseData) {
        this.responseData = responseData;
    }

    @Override
    public InputStream getDataStream() throws Exception {
        byte[] data = getResponseData();
        // No data reads as an empty stream.
        return new ResourceByteArrayInputStream(data == null ? new byte[0] : data);
    }

    /**
     * Creates a writable copy of this collection.
     */
    public ResourceCollection cloneForWrite() throws Exception {
        ResourceCollection copy = getClass().getDeclaredConstructor().newInstance();
        copyTo(copy);
        // The lists are copied and their members shared. Members not built yet stay null in the
        // copy, which then builds its own.
        copy.objects = objects == null ? null : new ArrayList(objects);
        copy.links = new ArrayList(links);
        copy.cacheFilePath = cacheFilePath;
        copy.elementType = elementType;
        copy.entriesPropertyName = entriesPropertyName;
        // The byte array is shared, not copied.
        copy.responseData = responseData;
        return copy;
    }
}
