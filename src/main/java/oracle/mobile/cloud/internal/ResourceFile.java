package oracle.mobile.cloud.internal;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import oracle.mobile.cloud.internal.storage.StorageResourceHelper;

/**
 * A resource whose content comes either from an in-memory stream or from a cache file path; the
 * stream, when set, takes precedence over the path.
 */
public final class ResourceFile extends SyncResource {
    private String contentType;
    private String filePath = null;
    private InputStream stream = null;

    public ResourceFile() {
    }

    public ResourceFile(String uri, String contentType, InputStream stream, String etag, Date lastSyncTime) {
        this.setUri(uri);
        this.contentType = contentType;
        this.stream = stream;
        this.setETag(etag);
        this.setLastSyncTime(lastSyncTime);
    }

    public ResourceFile(String uri, String contentType, String filePath, String etag, Date lastSyncTime) {
        this.setUri(uri);
        this.contentType = contentType;
        this.filePath = filePath;
        this.setETag(etag);
        this.setLastSyncTime(lastSyncTime);
    }

    /**
     * Return the content type of the file.
     * @return The content type of the file.
     * */
    public String getContentType() {
        return this.contentType;
    }

    /**
     * Set the content type of the file.
     * @param contentType The content type of the file.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Get the path of the file.
     * @return The path of the file data cache.
     */
    public String getFilePath() {
        return this.filePath;
    }

    /**
     * Set the file data cache path.
     * @param path The path of the file data cache.
     */
    public void setFilePath(String path) {
        this.filePath = path;
    }

    /**
     * Get input stream for the file content.
     * If stream is available, then return the stream. Otherwise if file path is defined, then open the file for stream.
     *
     * @return The input stream of the entity data.
     * */
    @Override
    public InputStream getDataStream() throws Exception {
        // Order matters: the held stream is returned first, then the decrypted cache, then the raw
        // file, so a stream-backed instance never touches the disk.
        try {
            // The same stream object is returned on every call, so a second reader sees whatever
            // the first one left unread.
            if (this.stream != null)
                return this.stream;

            if (this.filePath == null)
                return null;

            // Tried before plain reading so an encrypted cache file is handed out decrypted; a
            // null result falls through to reading the file as it is.
            byte[] data = SyncFileEncryption.decryptFile(this.filePath);
            if (data != null) {
                return new ByteArrayInputStream(data);
            }

            File aFile = new File(this.filePath);
            // A missing file yields null rather than an exception, the same as an unset path.
            if (aFile != null && aFile.exists()) {
                return new FileInputStream(aFile);
            }
            else
                return null;
        }
        catch (IOException ex) {
            // Only IOException is wrapped; other exceptions from decryption propagate unchanged.
            throw new SyncException(ex);
        }
    }

    /**
     * Creates a special clone of this ResourceFile object for write purpose.
     * */
    public ResourceFile cloneForWrite() throws Exception {
        // The returned object comes from the storage helper, not from copying fields here.
        return StorageResourceHelper.cloneResourceFileForWrite(this);
    }
}
