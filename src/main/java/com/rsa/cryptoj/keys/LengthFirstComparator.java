package com.rsa.cryptoj.keys;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Comparator;

// orders components by encoded length first, then by encoded bytes
class LengthFirstComparator implements Comparator {
    /**
     * Each encoding is cached after first use, so no component is encoded twice.
     */
    final SetOfValue owner;
    private final ByteBuffer[] encodings;

    LengthFirstComparator(SetOfValue owner) {
        this.owner = owner;
        this.encodings = new ByteBuffer[owner.components.length];
    }

    private ByteBuffer encodingOf(int index) {
        // The buffer is allocated to exactly getEncodedLength() bytes, so the encoding must fit that
        // size.
        int length = lengthOf(index);
        Asn1Value component = owner.components[index];
        ByteBuffer encoding = encodings[index];
        if (encoding != null) {
            return encoding;
        }
        encoding = ByteBuffer.allocate(length);
        Asn1Util.encodeInto(component, encoding);
        ((Buffer) encoding).flip();
        encodings[index] = encoding;
        return encoding;
    }

    private int lengthOf(int index) {
        // Narrowed to int; a value of -1 is kept as -1.
        return (int) owner.components[index].getEncodedLength();
    }

    @Override
    public int compare(Object lhsObj, Object rhsObj) {
        int lhs = ((Integer) lhsObj).intValue();
        int rhs = ((Integer) rhsObj).intValue();
        int lhsLength = lengthOf(lhs);
        int rhsLength = lengthOf(rhs);
        if (lhsLength != rhsLength) {
            // Bytes are compared, as unsigned values, only when both lengths are equal; otherwise
            // the shorter component comes first.
            return lhsLength - rhsLength;
        }
        return EncodingComparator.compareUnsigned(encodingOf(lhs), encodingOf(rhs));
    }
}
