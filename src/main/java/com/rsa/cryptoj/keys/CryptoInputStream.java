/*
 * Passes bytes from a wrapped input stream to the caller unchanged, while also feeding each byte
 * read into an IncrementalCipher. Closing finalizes the cipher and stores its output for
 * getResult. It then closes the wrapped stream and an optional companion resource. getResult can
 * only be used after close; before that it throws.
 */
package com.rsa.cryptoj.keys;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class CryptoInputStream extends OpenStateInputStream {

    private final InputStream inputStream;
    private final Closeable closeable;

    private IncrementalCipher cipher;
    private byte[] result;
    private boolean open = true;

    public CryptoInputStream(final InputStream inputStream, final IncrementalCipher cipher, final Closeable closable) {

        this.inputStream = inputStream;
        this.cipher = cipher;
        this.closeable = closable;

    }

    @Override
    public boolean isOpen() {
        return open;
    }

    public byte[] getResult() {
        if (open) {
            throw new RuntimeException("Channel is still open");
        }

        return result;
    }

    @Override
    public void close() throws IOException {
        if (!open) { return; }

        // Cleared before finishing, so a later close returns at once even if this one throws.
        open = false;
        try {

            // If finalizing throws, the wrapped stream is left unclosed, but the finally block
            // still closes the companion resource.
            result = cipher.engineDoFinal();

            inputStream.close();
        } finally {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (final IOException e) {
                    // failures closing the companion resource are ignored
                }
            }
        }
    }

    @Override
    public int read() throws IOException {
        if (!open) {
            throw new IOException("Stream is closed.");
        }

        final int i = inputStream.read();
        // End of stream is passed through without touching the cipher.
        if (i == -1) { return -1; }

        cipher.engineUpdate((byte) i);

        return i;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (!open) {
            throw new IOException("Stream is closed.");
        }

        final int count = inputStream.read(b, off, len);
        if (count == -1) { return -1; }

        // Only the count bytes actually read are fed to the cipher, not len.
        cipher.engineUpdate(b, off, count);

        return count;
    }

}
