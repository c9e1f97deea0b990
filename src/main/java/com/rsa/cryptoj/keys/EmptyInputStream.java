/*
 * Input stream with no content: every read reports end of stream, and the first close forwards to
 * the given resource.
 */
package com.rsa.cryptoj.keys;

import java.io.Closeable;
import java.io.IOException;

public final class EmptyInputStream extends OpenStateInputStream {

    private final Closeable closeable;
    
    private boolean open = true;

    public EmptyInputStream(final Closeable closable) {
        this.closeable = closable;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() throws IOException {
        if (!open) { return; }

        open = false;

        // The resource is required; a null one makes the first close throw NullPointerException,
        // and since open is already false, the close is not retried.
        closeable.close();
    }

    @Override
    public int read() {
        return -1;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) {
        return -1;
    }

}
