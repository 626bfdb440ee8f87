package oracle.mobile.cloud.internal;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import oracle.mobile.cloud.internal.storage.StorageResourceHelper;

/**
 * Represents a File resource - raw content.
 */
public final class ResourceFile extends SyncResource

{
    /**
     * Default constructor.
     */
    public ResourceFile() {
    }

    /**
     * Constructor which initializes input stream for reading of raw data.
     * 
     * @param uri Unique resource identifier.
     * @param contentType Content type of Message data.
     * @param stream Input stream of needed data.
     * @param etag Entity tag. 
     * @param lastSyncTime Timestamp of last successful synchronization with the server.
     */
    public ResourceFile(String uri, String contentType, InputStream stream, String etag, Date lastSyncTime) 
    {

        // The stream is used as given and takes precedence over any file path set later;
        // getDataStream returns this same object on every call.
        setUri(uri);
        this.contentType = contentType;
        this.stream = stream;
        setETag(etag);
        setLastSyncTime(lastSyncTime);
    }

    /**
     * Constructor which initializes the path of the file holding the raw data.
     * 
     * @param uri Unique resource identifier.
     * @param contentType Content type of Message data.
     * @param filePath Path to the file with needed data.
     * @param etag Entity tag.
     * @param lastSyncTime Timestamp of last successful synchronization with the server.
     */
    public ResourceFile(String uri, String contentType, String filePath, String etag, Date lastSyncTime) 
    {

        setUri(uri);
        this.contentType = contentType;
        this.filePath = filePath;
        setETag(etag);
        setLastSyncTime(lastSyncTime);
    }

    /**
     * Content type of the file resource.
     * 
     * @return Content type.
     */
    public String getContentType()
    {
        return this.contentType;
    }

    /**
     * Content type of the file resource.
     * 
     * @param contentType Content type of Message data.
     *  
     * @see #getContentType()
     */
    public void setContentType(String contentType)
    {
       this.contentType = contentType;
    }
    
    /**
     * Return path to the file backing this resource.
     * 
     * @return Path to file. 
     */
    public String getFilePath()
    {
        return this.filePath;
    }

    /**
     * Set path of file in the resource.
     * 
     * @param path Path from file resource.
     *  
     * @see #getFilePath()
     */
    public void setFilePath(String path)
    {
        this.filePath = path;
    }
    
    
    /**
     * Return Data Stream object for this object type.

     * @return Input stream with the resource data, or null if there is none.
     */
    public InputStream getDataStream() throws Exception    
    {
        try 
        {
            if (this.stream != null) 
            {
                return this.stream;
            }
            else if (this.filePath == null) 
            {
                return null;
            }
            else 
            {
                // An encrypted file is decrypted fully into memory; a null result falls back to
                // reading the file as plain bytes from disk.
                byte[] data = SyncFileEncryption.decryptFile(this.filePath);
                if ( data != null)
                    return new ByteArrayInputStream(data);
                else
                {
                    File aFile = new File(this.filePath);
                    // A missing file yields null rather than an exception, the same as when no
                    // path was set.
                    if (aFile == null || !aFile.exists())
                        return null;
                    else
                        return new FileInputStream(aFile);
                }
            }
        }
        catch (IOException e)
        {
            // Only IOException is wrapped; other exceptions from decryption pass through
            // unchanged.
            throw new SyncException(e);
        }
    }   
    
    private InputStream stream = null;
    private String  contentType;
    private String  filePath = null;

    /**
     * Copying is delegated to the storage helper, so the copy's fields follow its rules rather
     * than this class's.
     */
    public ResourceFile cloneForWrite() throws Exception {
        return StorageResourceHelper.cloneResourceFileForWrite(this);
    }
    
    
}
