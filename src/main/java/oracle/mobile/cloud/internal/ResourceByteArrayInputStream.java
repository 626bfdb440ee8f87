package oracle.mobile.cloud.internal;

import java.io.ByteArrayInputStream;

/**
 * A ByteArrayInputStream that hands out its whole buffer, so a reader can take the bytes without
 * copying them.
 */
public class ResourceByteArrayInputStream extends ByteArrayInputStream {

    public ResourceByteArrayInputStream(byte[] data) {
        super(data);
    }

    /**
     * Exactly the bytes the stream was built over.
     */
    public byte[] getBuffer() {
        // The array itself, not a copy. Changes to it show in the stream and to anyone else
        // holding it.
        return buf;
    }
}
