package com.rsa.cryptoj.keys;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the remaining bytes of a buffer, moving its position.
 */
final class ByteBufferInputStream extends InputStream
{
    private final ByteBuffer buffer;

    ByteBufferInputStream(ByteBuffer buffer)
    {
        this.buffer = buffer;
    }

    @Override
    public int read()
    {
        // The mask gives 0..255, so a 0xFF byte is not taken as -1, end of stream.
        return buffer.hasRemaining() ? buffer.get() & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len)
    {
        // A zero-length read returns 0 even when the buffer is empty, as InputStream requires.
        if (len == 0) return 0;
        if (!buffer.hasRemaining()) return -1;
        int n = Math.min(len, buffer.remaining());
        buffer.get(b, off, n);
        return n;
    }

    @Override
    public int available()
    {
        return buffer.remaining();
    }
}
