/*
 * Presents the content bytes of a BER-encoded value, read through a BerInputStream, as one
 * continuous stream. A primitive value is read directly. A constructed one is walked segment by
 * segment, each required to be an OCTET STRING, until the parser is back at the depth where the
 * value ends. Reaching that end sets eof and closes the optional companion resource. close hands
 * an unfinished stream to CmsUtil.drainStream before marking it closed.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.CMSException;

import java.io.Closeable;
import java.io.IOException;

public final class IndefiniteLengthInputStream extends OpenStateInputStream {

    private final int expectedLength;

    private final BerInputStream source;

    private final Closeable closeable;
    
    private boolean eof;
    
    private boolean open = true;

    public IndefiniteLengthInputStream(final BerInputStream endPoint, final Closeable closeable) {
        this.closeable = closeable;
        this.source = endPoint;
        // Depth at which the value is finished. For a constructed value it is one level above the
        // current depth, e.g. depth 3 gives 2; a primitive value ends at its own depth.
        this.expectedLength = endPoint.getDepth() - (endPoint.isConstructed() ? 1 : 0);
    }

    private void finishStream() throws IOException {
        this.eof = true;

        // The companion resource is closed here, on reaching the end, and not by close itself.
        if (closeable != null) {
            closeable.close();
        }
    }

    @Override
    public boolean isOpen() {
        return open;
    }
    
    @Override
    public void close() throws IOException {
        if (!open) { return; }

        // open is cleared in finally, so the stream ends closed even if draining throws.
        try {
            if (!eof) {
                CmsUtil.drainStream(this);
            }
        } finally {
            open = false;
        }
    }

    @Override
    public int read() throws IOException {
        byte[] localBuf = new byte[1];
        int i = read(localBuf);
        // The mask turns the signed byte into the 0 to 255 range that read() must return.
        return i == -1 ? -1 : localBuf[0] & 0xFF;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (!open) {
            throw new IOException("Stream is closed.");
        }
        // Once the end is seen, later reads keep returning -1 without touching the parser.
        if (eof) { 
            return -1; 
        }

        for (;;) {
            if (!this.source.isConstructed()) {
                final int len1 = this.source.read(b, off, len);
                
                if (len1 >= 0) { 
                    return len1; 
                }
                
                // A primitive segment ran out. If the parser is back at the value's end depth the
                // stream is done; otherwise the loop moves on to the next segment.
                if (this.source.getDepth() == this.expectedLength) {
                    finishStream();

                    return -1;
                }
            }
            
            // Advance until a primitive segment is current, descending through nested constructed
            // segments; running out of values at the end depth finishes the stream.
            do {
                if (!this.source.nextValue() && this.source.getDepth() == this.expectedLength) {
                    finishStream();

                    return -1;
                }
                // only OCTET STRING (universal tag 4) segments are allowed
                if (this.source.getIdentifier() != 4) { 
                    throw new CMSException(); 
                }
            } while (this.source.isConstructed());
        }
    }

}
