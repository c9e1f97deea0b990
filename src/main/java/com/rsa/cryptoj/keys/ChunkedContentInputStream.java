package com.rsa.cryptoj.keys;

import java.io.Closeable;
import java.io.IOException;

/**
 * Streams the encoded chunks of a BER value, headers included, from the underlying stream.
 */
public final class ChunkedContentInputStream extends OpenStateInputStream {
    /**
     * Nesting depth at which the wrapped value is complete; reaching it means end of stream.
     */
    private final int endPosition;
    private final BerInputStream source;
    private byte[] pendingBlock;
    private int pendingOffset;
    private boolean open = true;
    private boolean needsBlock = true;
    private boolean eof;
    private final Closeable closeHook;

    public ChunkedContentInputStream(BerInputStream source, Closeable closeHook) {
        this.source = source;
        this.closeHook = closeHook;
        // Depth at which this value ends
        int adjust = source.isConstructed() ? 1 : 0;
        endPosition = source.getDepth() - adjust;
    }

    @Override
    public boolean isOpen() { return open ; }

    @Override
    public void close() throws IOException {
        if (!open) {
            return;
        }
        try {
            if (!eof) {
                // Closing early drains the rest of the value, so the close hook still runs and the
                // reader stays positioned correctly.
                CmsUtil.drainStream(this);
            }
        } finally {
            open = false;
        }
    }

    @Override
    public int read() throws IOException {
        byte[] block = new byte[1];
        if (read(block) == -1) {
            return -1;
        } else {
            return block[0] & 0xFF;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (!open){
            throw new IOException("Stream is closed.");
        }
        while (true) {
            if (eof) {
                return -1;
            } else if (needsBlock) {
                assert pendingBlock == null;
                needsBlock = false;
                int hlen = source.getHeaderLength();
                // A header larger than the caller's buffer is handed out across several reads from
                // pendingBlock.
                if (hlen > len) {
                    // Header does not fit into the buffer, keep it pending
                    pendingBlock = source.getHeaderBytes();
                    pendingOffset = 0;
                } else if (hlen > 0) {
                    // If the header is non-zero and enough space is available,
                    // copy it and return.
                    source.copyHeader(b, off);
                    // Returns a short read that holds only the header, so header bytes and content
                    // bytes are never mixed in one call.
                    return hlen;
                }
            }
            if (pendingBlock != null) {
                // If we have any pending data to transmit, copy it
                int used = Math.min(pendingBlock.length - pendingOffset, len);
                System.arraycopy(pendingBlock, pendingOffset, b, off, used);
                pendingOffset += used;
                if (pendingOffset == pendingBlock.length) {
                    pendingBlock = null;
                    pendingOffset = 0;
                }
                return used;
            }
            if (source.isContentPending()) {
                // If any content is pending, just read as much as is available
                int cnt = source.read(b, off, len);
                if (cnt >= 0) {
                    return cnt;
                }
                // A negative count means this primitive value's content is used up.
                source.close();
            }
            // Advance until the end depth is reached or a value with a
            // header or child starts.
            do {
                if (source.getDepth() == endPosition) {
                    eof = true;
                    if (closeHook != null) {
                        closeHook.close();
                    }
                    return -1;
                }
            } while (!source.nextValue() && source.getHeaderLength() == 0);
            needsBlock = true;
        }
    }
}
