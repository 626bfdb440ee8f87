package oracle.mobile.cloud.internal.rest;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The request body stream handed to the caller, who may write it from another thread: writes go
 * through, and waitForClose() blocks until close().
 */
public class RestOutputStream extends OutputStream {
    private final OutputStream out;
    private boolean closed = false;

    public RestOutputStream(OutputStream out) {
        this.out = out;
    }

    public void write(int b) throws IOException {
        out.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        // closed is set in finally, so a waiter wakes even when the inner close throws.
        try {
            out.close();
        } finally {
            synchronized (this) {
                closed = true;
                notifyAll();
            }
        }
    }

    public synchronized void waitForClose() throws InterruptedException {
        // The loop rechecks after each wakeup, since wait may return without a notify.
        while (!closed)
            wait();
    }
}
