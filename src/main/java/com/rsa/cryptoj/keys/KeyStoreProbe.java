package com.rsa.cryptoj.keys;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Quick look at the start of a key store stream.
 */
final class KeyStoreProbe {
    /** The DER tag of a SEQUENCE, which every PFX starts with. */
    private static final int SEQUENCE_TAG = 0x30;

    private KeyStoreProbe() {
    }

    /**
     * True when the next byte is the tag of a DER SEQUENCE. Streams that support mark are reset
     * afterwards; on others the byte is consumed.
     */
    static boolean looksLikeDer(DataInputStream in) throws IOException {
        // mark(1) is enough because one byte is read before reset. At end of stream read gives -1,
        // so an empty stream returns false.
        boolean marked = in.markSupported();
        if (marked) {
            in.mark(1);
        }
        int first = in.read();
        if (marked) {
            in.reset();
        }
        return first == SEQUENCE_TAG;
    }
}
