/*
 * Output stream that discards every write and, on its first close, closes an optional companion
 * resource. Writes after close are silently ignored rather than rejected.
 */
package com.rsa.cryptoj.keys;

import java.io.Closeable;
import java.io.IOException;

public final class NullOutputStream extends OpenStateOutputStream {

    private boolean open = true;

    private final Closeable closeable;

    public NullOutputStream() {
        closeable = null;
    }

    /**
     * closeable may be null, as with the no-argument constructor.
     */
    public NullOutputStream(final Closeable closeable) {
        this.closeable = closeable;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() throws IOException {
        if (!open) { return; }

        open = false;
        if (closeable != null) {
            closeable.close();
        }
    }

    @Override
    public void write(final int b) {
    }

    /**
     * Overridden so the array is never read; even a null array is accepted.
     */
    @Override
    public void write(final byte[] b) {
    }

    @Override
    public void write(final byte[] b, final int off, final int len) {
    }

}
