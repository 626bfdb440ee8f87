package oracle.mobile.cloud.files;

import oracle.mobile.cloud.internal.JsonResourceObject;
import oracle.mobile.cloud.internal.ResourceObject;

import org.json.JSONObject;

/**
 * An item of a files collection. Posted with type "file" and an upload path, the file is sent as
 * a multipart body.
 */
public class ItemResource extends JsonResourceObject {
    private String uploadFilePath;

    public ItemResource() {
    }

    /**
     * The item's "type" in its JSON, or null when it has none.
     */
    public String getType() {
        if (getJson() == null)
            return null;
        // Parses the JSON on every call. A missing key gives null, not an empty string, and JSON
        // that does not parse throws a JSONException.
        return new JSONObject(getJson()).optString("type", null);
    }

    public String getUploadFilePath() {
        return uploadFilePath;
    }

    public void setUploadFilePath(String uploadFilePath) {
        this.uploadFilePath = uploadFilePath;
    }

    public ResourceObject cloneForWrite() throws Exception {
        // super.cloneForWrite creates this class through its no-argument constructor, so the cast
        // holds. The upload path is the one field it does not copy.
        ItemResource copy = (ItemResource) super.cloneForWrite();
        copy.uploadFilePath = uploadFilePath;
        return copy;
    }
}
