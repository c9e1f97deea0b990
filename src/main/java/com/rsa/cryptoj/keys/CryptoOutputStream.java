/*
 * Write-through counterpart of CryptoInputStream: each byte written goes first to an
 * IncrementalCipher and then to the wrapped output stream. close finalizes the cipher into the
 * value returned by getResult, then closes both streams. Unlike the input side, an IOException
 * from the companion resource propagates to the caller.
 */
package com.rsa.cryptoj.keys;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

public class CryptoOutputStream extends OpenStateOutputStream {

    private final OutputStream outputStream;

    private final Closeable closeable;

    private byte[] result;

    private boolean open = true;

    private final IncrementalCipher cipher;

    public CryptoOutputStream(final OutputStream outputStream, final IncrementalCipher cipher, final Closeable closable) {
        this.outputStream = outputStream;
        this.cipher = cipher;
        this.closeable = closable;
    }

    public byte[] getResult() {
        if (open) {
            throw new RuntimeException("Stream is still open");
        }
        return result;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() throws IOException {
        if (!open) { return; }

        // Cleared first, so repeated close calls do nothing, even after a failed one.
        open = false;

        try {
            result = cipher.engineDoFinal();
            outputStream.close();
        } finally {
            if (closeable != null) {
                closeable.close();
            }
        }
    }

    @Override
    public void write(final int b) throws IOException {
        if (!open) {
            throw new IOException("Stream is closed.");
        }

        // The cast keeps the low 8 bits, matching what OutputStream.write(int) writes.
        cipher.engineUpdate((byte) b);
        outputStream.write(b);
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {

        if (!open) {
            throw new IOException("Stream is closed.");
        }

        // The cipher is updated before the write, so if the write throws, the cipher has already
        // absorbed these bytes.
        cipher.engineUpdate(b, off, len);
        outputStream.write(b, off, len);
    }

}
