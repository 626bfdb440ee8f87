/*
 * Builds the whole request body up front as three streams chained in order: the part header, the
 * file's bytes and the closing boundary. Reads pass straight through to that chain, and
 * getFileSize gives the total length before any byte is read.
 */
package oracle.mobile.cloud.internal.processor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Vector;

import oracle.mobile.cloud.files.ItemResource;

/**
 * The multipart/form-data body (boundary "Sync123x") of an item's upload: one part holding the
 * upload file, under its file name.
 */
public class FileMultiPartInputStream extends InputStream {
    private static final String BOUNDARY = "Sync123x";

    private final InputStream body;
    private final long size;

    public FileMultiPartInputStream(ItemResource item) throws IOException {
        File file = new File(item.getUploadFilePath());
        byte[] head = ("--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
        byte[] tail = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");
        Vector parts = new Vector();
        parts.add(new ByteArrayInputStream(head));
        // The file is opened here, so a missing upload file fails the constructor with an
        // IOException, not the first read.
        parts.add(new FileInputStream(file));
        parts.add(new ByteArrayInputStream(tail));
        body = new SequenceInputStream(parts.elements());
        // The tail is 16 bytes ("\r\n--Sync123x--\r\n"), so a 1,000-byte file under a 150-byte
        // header gives 1,166.
        size = head.length + file.length() + tail.length;
    }

    /**
     * The body's length in bytes.
     */
    public long getFileSize() {
        return size;
    }

    public int read() throws IOException {
        return body.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return body.read(b, off, len);
    }

    public void close() throws IOException {
        // Closing the sequence also closes the part streams it has not finished, including the
        // file stream.
        body.close();
    }
}
