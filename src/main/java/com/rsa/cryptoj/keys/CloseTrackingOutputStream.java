/*
 * Collects every written byte in an in-memory buffer until close, then refuses further writes and
 * closes the wrapped target once. The buffer stays readable after close, and the size recorded at
 * close is kept apart from the live buffer.
 */
package com.rsa.cryptoj.keys;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;

public class CloseTrackingOutputStream extends OpenStateOutputStream {

    private boolean open = true;

    private final Closeable target;

    private ByteArrayOutputStream buffer;

    /**
     * Stays 0 until the first close, then holds the number of bytes buffered at that moment.
     */
    private int finalSize = 0;

    public CloseTrackingOutputStream(Closeable target) {
        this.target = target;
        this.buffer = new ByteArrayOutputStream();
    }

    public int getFinalSize() {
        return this.finalSize;
    }

    public ByteArrayOutputStream getBuffer() {
        return this.buffer;
    }

    @Override
    public boolean isOpen() {
        return this.open;
    }

    @Override
    public void close() throws IOException {
        // A second close does nothing, so the target is closed only once.
        if (this.open) {
            this.finalSize = this.buffer.size();
            this.open = false;
            if (this.target != null) {
                this.target.close();
            }
        }
    }

    @Override
    public void write(int b) throws IOException {
        // Single bytes go through the array path, so they get the same closed-stream check.
        byte[] data = { (byte) b };
        this.write(data, 0, data.length);
    }

    @Override
    public void write(byte[] data, int offSet, int length) throws IOException {
        if (!this.open) {
            throw new IOException("Stream is closed.");
        }
        this.buffer.write(data, offSet, length);
    }

}
