/*
 * Holds an ASN.1 identifier value as its BER content bytes. Each sub-identifier is stored in base
 * 128, with the high bit set on every byte except its last. The constructors take dotted strings,
 * int arrays or long arrays and turn them all into longs. When the type's universal tag is 6 they
 * fold the first two arcs into one, then encode with a sizing pass followed by a writing pass.
 * Reading runs the other way: getSubIdentifiers and toString decode the stored bytes on each call
 * and split the first arcs again. The static helpers count, normalize and decode raw content, and
 * each of them rejects content whose final byte still has its high bit set.
 */
package com.rsa.cryptoj.keys;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import support.text.format.util.MessageUtils;

public final class ObjectIdentifier2 extends ByteValue {
    /**
     * Marks every byte of a sub-identifier except its last; readers treat a negative byte as "more
     * bytes follow".
     */
    private static final int HIGH_BIT = 128;
    private static final int LOW_BITS_MASK = 127;

    /**
     * Parses a dotted string such as "1.2.840" into longs and then follows the long[] path, so the
     * same first-arc checks and encoding apply.
     */
    public ObjectIdentifier2(PrimitiveType type, String s) {
        this(type, parseSubIdentifiers(s));
    }

    ObjectIdentifier2(PrimitiveType type, byte[] bytes) {
        super(type, bytes);
    }

    public ObjectIdentifier2(PrimitiveType type, int[] subIdentifiers) {
        this(type, ByteUtil.toLongArray(subIdentifiers));
    }

    public ObjectIdentifier2(PrimitiveType type, long[] subIdentifiers) {
        // Universal tag 6 is OBJECT IDENTIFIER, whose first two arcs become one sub-identifier
        // before encoding; for any other tag the arcs are encoded one for one.
        this(type, encodeSubIdentifiers(type.getUniversalTag() == 6 ? joinFirstArcs(subIdentifiers) : subIdentifiers));
    }

    public ObjectIdentifier2(String s) {
        this(ObjectIdentifierType.INSTANCE, s);
    }

    public ObjectIdentifier2(int[] subIdentifiers) {
        this(ByteUtil.toLongArray(subIdentifiers));
    }

    public ObjectIdentifier2(long[] subIdentifiers) {
        this(ObjectIdentifierType.INSTANCE, subIdentifiers);
    }

    static int subIdentifierLength(long subIdentifier) {
        // Negative values are refused here, which is how encodeSubIdentifiers rejects them.
        if (subIdentifier < 0L)
            throw new Asn1Exception("Negative sub-identifier specified for object identifier: " + subIdentifier);
        if (subIdentifier == 0L)
            return 1;
        // One byte per seven-bit group, and zero still takes one byte. writeSubIdentifier starts
        // its shift at the same highestBitIndex rounded down to a multiple of 7, so it writes
        // exactly this many bytes.
        return ByteUtil.highestBitIndex(subIdentifier) / 7 + 1;
    }

    static int countSubIdentifiers(byte[] encoded) {
        // Counts the terminating bytes, those with the high bit clear.
        int count = 0;
        int i = 0;
        byte b = -1;
        for (; encoded.length - i > 0; ) {
            b = encoded[i++];
            // the last byte of each sub-identifier has the high bit clear
            if (b >= 0)
                count++;
        }
        // Also throws for an empty array, since b keeps its initial -1.
        if (b < 0)
            throw new Asn1Exception("Object identifier has invalid content.");
        return count;
    }

    /**
     * Writes the big-endian base-128 groups starting at position and returns the index just after
     * the last byte written.
     */
    static int writeSubIdentifier(byte[] buf, int position, long subIdentifier) {
        int rightShift = 0;
        if (subIdentifier != 0L)
            rightShift = ByteUtil.highestBitIndex(subIdentifier) / 7 * 7;
        for (; rightShift > 0; ) {
            // The byte cast keeps the low 8 bits and bit 7 is forced to 1, so only the group's 7
            // bits survive.
            buf[position++] = (byte)(HIGH_BIT | subIdentifier >>> rightShift);
            rightShift -= 7;
        }
        // The final group is masked to 7 bits with the high bit clear, which ends the
        // sub-identifier.
        buf[position++] = (byte) (subIdentifier >>> rightShift & 127L);
        return position;
    }

    /**
     * Adds 7 bits per byte until a byte with the high bit clear, stores the value at subIdIndex
     * and returns the number of bytes consumed. For 0x82 0x2C the result becomes 2, then 2<<7 | 44
     * = 300, and 2 is returned. decodeSubIdentifiers runs countSubIdentifiers first, so every read
     * meets its terminating byte inside the array.
     */
    static int readSubIdentifier(byte[] buf, int position, long[] subIdentifiers, int subIdIndex) {
        int i = 0;
        long result = 0L;
        for (; buf.length - position > 0; ) {
            byte b = buf[i + position];
            result = result << 7 | b & 127;
            i++;
            if (b >= 0) {
                subIdentifiers[subIdIndex] = result;
                return i;
            }
        }
        throw new Asn1Exception("Object identifier has invalid content.");
    }

    /**
     * Copies the remaining bytes, dropping the 0x80 bytes that open a sub-identifier because they
     * add no value: 0x80 0x81 0x00 becomes 0x81 0x00, both 128. Empty input, or input ending with
     * the high bit set, throws.
     */
    static ByteBuffer normalizeBuffer(ByteBuffer object) {
        // The size is counted on a duplicate so the input's position is not used up before the
        // copy; the input itself ends at its limit.
        ByteBuffer result = ByteBuffer.allocate(countBufferContent(object.duplicate()));
        byte b = -1;
        for (boolean leadingZeros = true; object.hasRemaining(); ) {
            b = object.get();
            // 0x80 bytes in front of a sub-identifier carry no value and are dropped
            if (leadingZeros) {
                if (b == -128)
                    continue;
                leadingZeros = false;
            }
            result.put((byte) b);
            // A terminating byte ends the sub-identifier, so leading 0x80 bytes of the next one
            // are dropped again.
            if (b >= 0)
                leadingZeros = true;
        }
        if (b < 0)
            throw new Asn1Exception("Object identifier has invalid content.");
        assert !result.hasRemaining();
        ((Buffer) result).rewind();
        return result;
    }

    /**
     * Array form of normalizeBuffer over buf from offset up to the exclusive end offset2.
     * countContent sizes the result by the same rules, so the assertion holds.
     */
    static byte[] normalizeContent(byte[] buf, int offset, int offset2) {
        byte[] result = new byte[countContent(buf, offset, offset2)];
        byte b = -1;
        boolean leadingZeros = true;
        int i2 = 0;
        for (; offset2 - offset > 0; ) {
            b = buf[offset++];
            if (leadingZeros) {
                if (b == -128)
                    continue;
                leadingZeros = false;
            }
            result[i2++] = (byte) b;
            if (b >= 0)
                leadingZeros = true;
        }
        if (b < 0)
            throw new Asn1Exception("Object identifier has invalid content.");
        assert i2 == result.length;
        return result;
    }

    static int[] toIntArray(long[] subIdentifiers) {
        int[] result = new int[subIdentifiers.length];
        for (int i = 0; i < subIdentifiers.length; i++)
            result[i] = (int) subIdentifiers[i];
        return result;
    }

    /**
     * This is the counting pass of normalizeBuffer. It reads input to its limit, which is why
     * normalizeBuffer hands it a duplicate.
     */
    static int countBufferContent(ByteBuffer input) {
        int count = 0;
        byte b = -1;
        for (boolean leadingZeros = true; input.hasRemaining(); ) {
            b = input.get();
            if (leadingZeros) {
                if (b == -128)
                    continue;
                leadingZeros = false;
            }
            count++;
            if (b >= 0)
                leadingZeros = true;
        }
        if (b < 0)
            throw new Asn1Exception("Object identifier has invalid content.");
        return count;
    }

    static int countContent(byte[] buf, int offset, int offset2) {
        int count = 0;
        byte b = -1;
        boolean leadingZeros = true;
        for (; offset2 - offset > 0; ) {
            b = buf[offset++];
            if (leadingZeros) {
                if (b == -128)
                    continue;
                leadingZeros = false;
            }
            count++;
            if (b >= 0)
                leadingZeros = true;
        }
        if (b < 0)
            throw new Asn1Exception("Object identifier has invalid content.");
        return count;
    }

    /**
     * Puts a dot before every value after the first; an empty array gives an empty string.
     */
    static String formatSubIdentifiers(long[] subIdentifiers) {
        String result = "";
        for (int i = 0; i < subIdentifiers.length; i++) {
            if (i > 0)
                result = MessageUtils.concat(result, ".");
            result = MessageUtils.newBuilder(result).append(subIdentifiers[i]).toString();
        }
        return result;
    }

    static long[] parseSubIdentifiers(String input) {
        // The limit -1 keeps trailing empty parts, so "1.2." and "" each produce an empty part
        // that fails Long.parseLong and becomes an Asn1Exception. Negative numbers parse here but
        // are refused when the constructor encodes them.
        String[] subIdStrings = input.split("\\.", -1);
        long[] result = new long[subIdStrings.length];
        try {
            for (int i = 0; i < result.length; i++)
                result[i] = Long.parseLong(subIdStrings[i]);
        } catch (NumberFormatException e) {
            throw new Asn1Exception("Incorrectly formatted object identifier string.");
        }
        return result;
    }

    private static long[] decodeSubIdentifiers(byte[] bytes) {
        // countSubIdentifiers both sizes the result and validates the last byte. Each loop step
        // then moves position on by the byte count that readSubIdentifier returns.
        long[] result = new long[countSubIdentifiers(bytes)];
        int position = 0;
        for (int subIdIndex = 0; bytes.length - position > 0; subIdIndex++)
            position += readSubIdentifier(bytes, position, result, subIdIndex);
        return result;
    }

    static byte[] toBytes(ByteBuffer byteBuffer) {
        // Sized by capacity and read from the current position. The buffer must therefore be at
        // position zero with its limit at capacity, as normalizeBuffer returns it; otherwise get
        // throws BufferUnderflowException.
        byte[] buf = new byte[byteBuffer.capacity()];
        byteBuffer.get(buf);
        return buf;
    }


    /**
     * encodedContentLength sizes the array exactly, then each sub-identifier is written where the
     * previous one ended. For tag 6, joinFirstArcs has already required two or more arcs, so the
     * array is never empty on that path.
     */
    private static byte[] encodeSubIdentifiers(long[] subIdentifiers) {
        if (subIdentifiers == null)
            throw new IllegalArgumentException("The subIdentifiers parameter is null.");
        if (subIdentifiers.length == 0)
            throw new Asn1Exception("No sub-identifiers specified for Relative-OID.");
        byte[] contentBuf = new byte[encodedContentLength(subIdentifiers)];
        int pos = 0;
        for (int i = 0; i < subIdentifiers.length; i++)
            pos = writeSubIdentifier(contentBuf, pos, subIdentifiers[i]);
        return contentBuf;
    }

    private static int encodedContentLength(long[] subIdentifiers) {
        int length = 0;
        for (int i = 0; i < subIdentifiers.length; i++)
            length += subIdentifierLength(subIdentifiers[i]);
        return length;
    }

    @Override
    Asn1Value sameDefinition(AsnType newType) {
        // Keeps the encoded bytes and takes the new type. Nothing is re-encoded, so the arc
        // splitting follows the new type's tag.
        return new ObjectIdentifier2((PrimitiveType) newType, this.bytes);
    }

    @Override
    public boolean equals(Object object) {
        if (object == null || !(object instanceof ObjectIdentifier2))
            return false;
        return super.equals(object);
    }

    public byte[] getContents() {
        // A copy, so callers cannot change the stored encoding.
        return (byte[]) this.bytes.clone();
    }

    public int[] getSubIdentifiersAsInt() {
        return toIntArray(getSubIdentifiers());
    }

    public long[] getSubIdentifiers() {
        // Decoded afresh on every call because only the bytes are stored.
        long[] subIdentifiers = decodeSubIdentifiers(this.bytes);
        return type.getUniversalTag() == 6 ? splitFirstArcs(subIdentifiers) : subIdentifiers;
    }

    /**
     * An OBJECT IDENTIFIER encodes its first two arcs as one sub-identifier, 40 * first + second.
     */
    private static long[] joinFirstArcs(long[] arcs) {
        if (arcs == null)
            throw new IllegalArgumentException("The subIdentifiers parameter is null.");
        // The first arc must be 0, 1 or 2, and below 2 the second arc must be at most 39. For
        // example, {1, 2, 840} becomes {42, 840}, while {2, 100, 3} becomes {180, 3}.
        if (arcs.length < 2 || arcs[0] < 0 || arcs[0] > 2 || arcs[1] < 0 || (arcs[0] < 2 && arcs[1] > 39))
            throw new Asn1Exception("Invalid first arcs for object identifier.");
        long[] result = new long[arcs.length - 1];
        result[0] = arcs[0] * 40 + arcs[1];
        System.arraycopy(arcs, 2, result, 1, arcs.length - 2);
        return result;
    }

    private static long[] splitFirstArcs(long[] subIdentifiers) {
        long[] result = new long[subIdentifiers.length + 1];
        long first = subIdentifiers[0];
        // Values below 80 split by 40, and anything larger belongs to arc 2, so 42 gives 1.2 and
        // 180 gives 2.100. The array has at least one entry, because countSubIdentifiers rejects
        // empty content.
        result[0] = first < 80 ? first / 40 : 2;
        result[1] = first - result[0] * 40;
        System.arraycopy(subIdentifiers, 1, result, 2, subIdentifiers.length - 1);
        return result;
    }

    /**
     * The library refers to an identifier as a value under these names; each is this value.
     */
    public ObjectIdentifier2 toAsn1() {
        return this;
    }

    public ObjectIdentifier2 asValue() {
        return this;
    }

    public ObjectIdentifier2 toAsn1Value() {
        return this;
    }

    public ObjectIdentifier2 toObjectIdentifier() {
        return this;
    }

    public ObjectIdentifier2 getValue() {
        return this;
    }

    public ObjectIdentifier2 getOidValue() {
        return this;
    }

    public ObjectIdentifier2 getOid() {
        return this;
    }

    /** True for an identifier that NameTypeRegistry made for a value none of its registries knows. */
    private boolean unknown;

    /** The registry entry for oid; unknown marks one that no registry holds. */
    public ObjectIdentifier2(ObjectIdentifier2 oid, boolean unknown) {
        this((PrimitiveType) oid.type, oid.bytes);
        this.unknown = unknown;
    }

    /** The identifier value that NameTypeRegistry keys this entry by: the identifier itself. */
    public ObjectIdentifier2 getContentType() {
        return this;
    }

    public boolean isUnknown() {
        // False for every value built by the other constructors, since the field keeps its
        // default.
        return unknown;
    }

    @Override
    public String toString() {
        // Uses the arcs from getSubIdentifiers, so an OBJECT IDENTIFIER prints with its first two
        // arcs separated again.
        return formatSubIdentifiers(getSubIdentifiers());
    }
}
