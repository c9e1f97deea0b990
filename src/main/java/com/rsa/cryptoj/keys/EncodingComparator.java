/*
 * Orders indexes into a SET OF value's components by comparing each component's full encoding as
 * unsigned bytes, and a shorter encoding that is a prefix of the other sorts first. Each index is
 * encoded on first use and cached, so one comparator serves one sort of one value.
 */
package com.rsa.cryptoj.keys;

import java.nio.ByteBuffer;
import java.util.Comparator;

class EncodingComparator implements Comparator {
    final SetOfValue owner;
    private final ByteBuffer[] encodings;

    EncodingComparator(SetOfValue owner) {
        this.owner = owner;
        // One cache slot per component index, sized when the comparator is made.
        this.encodings = new ByteBuffer[owner.components.length];
    }

    // encodes a component once and caches the result
    private ByteBuffer encodingOf(int lhs) {
        Asn1Value component = owner.components[lhs];
        ByteBuffer encoding = encodings[lhs];
        if (encoding != null) {
            return encoding;
        }
        encoding = ByteBuffer.wrap(Asn1Util.encode(component));
        encodings[lhs] = encoding;
        return encoding;
    }

    @Override
    public int compare(Object lhsObj, Object rhsObj) {
        int lhs = ((Integer) lhsObj).intValue();
        int rhs = ((Integer) rhsObj).intValue();
        // Compares the remaining bytes as unsigned values.
        return compareUnsigned(encodingOf(lhs), encodingOf(rhs));
    }

    static int compareUnsigned(ByteBuffer a, ByteBuffer b) {
        int n = Math.min(a.remaining(), b.remaining());
        for (int i = 0; i < n; i++) {
            // Absolute get leaves each buffer's position alone, so a cached buffer can be compared
            // again later, and & 0xFF ranks 0x80 above 0x7F.
            int x = a.get(a.position() + i) & 0xFF;
            int y = b.get(b.position() + i) & 0xFF;
            if (x != y) {
                return x - y;
            }
        }
        // Equal prefixes fall to length: bytes 30 03 against 30 03 01 give 2 - 3 = -1.
        return a.remaining() - b.remaining();
    }
}
