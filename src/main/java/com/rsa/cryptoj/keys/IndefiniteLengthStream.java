package com.rsa.cryptoj.keys;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a primitive value of unknown length in the BER constructed form: an indefinite-length
 * header under the value's tag, each write as one primitive segment under the segment tag, and
 * the end-of-contents marker on close.
 */
final class IndefiniteLengthStream extends OutputStream
{
    private final int segmentTag;
    private final CryptoSink sink;
    private final Closeable closeable;
    private boolean closed;

    IndefiniteLengthStream(int tag, int segmentTag, CryptoSink sink)
    {
        this(tag, segmentTag, sink, null);
    }

    IndefiniteLengthStream(int tag, int segmentTag, CryptoSink sink, Closeable closeable)
    {
        this.segmentTag = segmentTag;
        this.sink = sink;
        this.closeable = closeable;
        // Length -1 writes the indefinite-length header here, before any segment can be written.
        sink.putLong(tag, -1L);
    }

    @Override
    public void write(int b) throws IOException
    {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        if (closed)
            throw new IOException("Stream closed.");
        // Empty writes add no segment, so no zero-length segment is ever written.
        if (len > 0)
            sink.putBytes(segmentTag, b, off, len);
    }

    @Override
    public void close() throws IOException
    {
        if (closed)
            return;
        // Marked first, so a second close returns early and the end-of-contents marker is written
        // only once.
        closed = true;
        sink.reset();
        if (closeable != null)
            closeable.close();
    }
}
