package com.rsa.cryptoj.keys;

import support.text.format.util.MessageUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;

/**
 * The <code>BerEncoder</code> class provides support for writing BER-encoded data to a stream.
 *
 * <p>
 * <code>BerEncoder</code> manages all length octets, and enforces the following constraints:
 * <ul>
 * <li>While a primitive started with <code>beginPrimitive()</code> has not been ended with
 * <code>endPrimitive()</code>, calls to <code>beginPrimitive()</code>, <code>beginConstructed()</code>,
 * <code>endConstructed()</code>, <code>primitive()</code> or <code>preEncoded()</code> fail.
 * <li>The lengths given to <code>beginPrimitive()</code> and <code>beginConstructed()</code> are checked against
 * the number of bytes actually written.
 * </ul>
 *
 */
public final class BerEncoder implements CryptoSink {
    /**
     * A header holds at most 15 bytes: 1 tag byte plus up to 5 base-128 tag-number bytes, and 1
     * length prefix plus up to 8 length bytes.
     */
    final static int maxLengthOctets = 15;

    private static final int LONG_TAG_MARKER = 31;
    private static final int CONSTRUCTED_BIT = 32;
    private static final int CLASS_MASK = 127;
    private static final int LONG_LENGTH_BIT = 128;
    private static final int TAG_SHIFT = 6;
    private static final byte INDEFINITE_LENGTH = ((byte) (-128));

    private static final int MAX_DEPTH = 100;

    private byte[] headerBuffer;
    private long bytesWritten;

    private OutputStream out;

    private long[] lengthStack;
    private int depth;
    private boolean inPrimitive;
    private long primitiveEnd;

    /**
     * Create a new <code>BerEncoder</code> that will send its output to the specified channel.
     *
     * @param channel
     *            The channel to write to.
     */
    public BerEncoder(WritableByteChannel channel) {
        this(Channels.newOutputStream(channel));
    }

    /**
     * Create a new <code>BerEncoder</code> that will send its output to the specified <code>OutputStream</code>.
     *
     * @param out
     *            The <code>OutputStream</code> to write to.
     */
    public BerEncoder(OutputStream out) {
        this.headerBuffer = new byte[15];
        this.bytesWritten = 0L;
    
        // The stack starts 100 deep and pushLength doubles it when full.
        this.lengthStack = new long[100];
        this.depth = 0;
        this.inPrimitive = false;
    
        if (out == null) {
            throw new IllegalArgumentException("channel parameter is null.");
        }
    
        this.out = out;
    }

    /**
     * Find out how many octets will be required to contain the supplied length value.
     *
     * @param n
     *            The number to encode.
     *
     * @return The number of octets required to encode the parameter as a BER length.
     */
    static int countLengthOctets(long n) {
        // 0x1234 needs 2 octets, 0x12345678 needs 4, and 0x100000000 needs 5. Any value up to
        // 0xff, including 0, needs 1.
        if (n < 0) {
            throw new IllegalArgumentException("Parameter n is negative. (n=" + n + ")");
        }

        int octets = 1;

        if (n > 0xffffffffL) {
            n >>>= 32;
            octets += 4;
        }

        if (n > 0xffff) {
            n >>>= 16;
            octets += 2;
        }

        if (n > 0xff) {
            octets++;
        }

        return octets;
    }

    private int writeHeader(boolean constructed, int tag, long length) throws IOException {
        // The buffer is cleared before each header is encoded.
        Arrays.fill(headerBuffer, (byte) 0);

        int headerLength = encodeHeader(constructed, tag, length, headerBuffer);
        out.write(headerBuffer, 0, headerLength);

        return headerLength;
    }

    static int encodeHeader(boolean constructed, int tag, long length, byte[] buffer) {

        int i = 0;
        int clazz = Asn1Util.tagClass(tag);
        int number = Asn1Util.tagNumber(tag);

        // Write initial tag byte(s)
        buffer[i++] = (byte) (clazz << TAG_SHIFT
                | (constructed ? CONSTRUCTED_BIT : 0)
                | (number >= LONG_TAG_MARKER ? LONG_TAG_MARKER : number));

        if (number >= LONG_TAG_MARKER) {
            // Long form tag. Write tag number in base 128.
            int x = number;
            int s;
            // Finds the highest non-zero 7-bit group, starting at shift 28. For tag number 200
            // this gives the bytes 0x81 0x48.
            for (s = 7 * 4; s >= 7; s -= 7) {
                if (((x >>> s) & 127) != 0) {
                    break;
                }
            }

            while (s >= 7) {
                buffer[i++] = (byte) ((x >>> s) | LONG_LENGTH_BIT);
                s -= 7;
            }

            buffer[i++] = (byte) (x & 0x7f);
        }

        // Write initial length byte(s).
        if (length == -1) {
            // Indefinite length
            buffer[i++] = INDEFINITE_LENGTH;
        } else if (length > 0x7f) {
            // Long form length
            int length_octets = countLengthOctets(length);

            // The first byte holds the octet count with the high bit set, followed by big-endian
            // octets. A length of 300 encodes as 82 01 2C.
            buffer[i++] = (byte) (length_octets | LONG_LENGTH_BIT);

            do {
                buffer[i++] = (byte) (length >>> ((length_octets - 1) * 8));
            } while (--length_octets > 0);
        } else {
            // Lengths up to 127 use the one-byte short form.
            buffer[i++] = (byte) length;
        }

        return i;
    }

    /**
     * Encode the header data field of a BER data value.
     *
     * @param constructed
     *            True if the encoded entity is a constructed data value, false if it is a primitive.
     * @param tag
     *            The tag of the data value.
     * @param length
     *            The length of the associated data in bytes or -1 if it is not known.
     * @param buffer
     *            The buffer to encode the header in.
     */
    static void putHeader(boolean constructed, int tag, long length, ByteBuffer buffer) {
        int clazz = Asn1Util.tagClass(tag);
        int number = Asn1Util.tagNumber(tag);

        // Write initial tag byte(s)
        buffer.put((byte) (clazz << TAG_SHIFT
                | (constructed ? CONSTRUCTED_BIT : 0)
                | (number >= LONG_TAG_MARKER ? LONG_TAG_MARKER : number)));

        if (number >= LONG_TAG_MARKER) {
            // Long form tag. Write tag number in base 128.
            int x = number;
            int s;
            for (s = 7 * 4; s >= 7; s -= 7) {
                if (((x >>> s) & 127) != 0) {
                    break;
                }
            }

            while (s >= 7) {
                buffer.put((byte) ((x >>> s) | LONG_LENGTH_BIT));
                s -= 7;
            }

            buffer.put((byte) (x & 0x7f));
        }

        // Write initial length byte(s).
        if (length == -1) {
            // Indefinite length
            buffer.put(INDEFINITE_LENGTH);
        } else if (length > 0x7f) {
            // Long form length
            int length_octets = countLengthOctets(length);

            buffer.put((byte) (length_octets | LONG_LENGTH_BIT));

            do {
                buffer.put((byte) (length >>> ((length_octets - 1) * 8)));
            } while (--length_octets > 0);
        } else {
            buffer.put((byte) length);
        }
    }

    /**
     * Returns the number of bytes required to encode an entity with a given content length.
     *
     * @param tag
     *            The value of the tag.
     * @param contentLen
     *            The length of the content to be encoded, in bytes. Must not be -1 (indefinite length is not
     *            supported by this method).
     *
     * @return The number of bytes required to encode this entity.
     *
     * @exception IllegalArgumentException
     *                If <code>contentLen</code> is -1.
     */
    public static long encodedLength(int tag, long contentLen) {
        if (contentLen == -1) {
            throw new IllegalArgumentException("The length parameter is invalid.");
        }

        // One tag byte plus one length byte.
        int tagLen = 2;
        // A long-form tag adds ceil(bitLength/7) bytes. A content length of 200 with a short tag
        // gives 2 + 1 + 200 = 203.
        int tagNumber = Asn1Util.tagNumber(tag);

        if (tagNumber >= LONG_TAG_MARKER) {
            tagLen += (ByteUtil.bitLength(tagNumber) + 6) / 7;
        }

        return ((contentLen > 0x7f) ? tagLen + countLengthOctets(contentLen) : tagLen) + contentLen;
    }

    private void pushLength(long length) {
        if (depth == lengthStack.length) {
            long[] tmp = new long[lengthStack.length * 2];
            System.arraycopy(lengthStack, 0, tmp, 0, depth);
            lengthStack = tmp;
        }

        lengthStack[depth++] = length;
    }

    private long popLength() {
        if (depth == 0) {
            throw new Asn1Exception("Unexpected call to endConstructed().");
        }

        return lengthStack[--depth];
    }

    @Override
    public void reset() {
        if (inPrimitive) {
            throw new Asn1Exception("Call to endConstructed() while processing a primitive.");
        }

        long length = popLength();

        // An indefinite length is closed with two zero bytes, and these are added to
        // bytesWritten. A definite length must match bytesWritten exactly.
        if (length == -1) {
            try {
                out.write(new byte[2]);
                bytesWritten += 2;
            } catch (IOException e) {
                throw new Asn1Exception(e);
            }
        } else if (length != bytesWritten) {
            throw new Asn1Exception("Incorrect length supplied for Constructed BER Data Value.");
        }
    }

    public void beginPrimitive(int tag, int length) {
        if (inPrimitive) {
            throw new Asn1Exception(MessageUtils.newBuilder("Call to beginPrimitive() while already processing a primitive. (tag: ")
                    .append(Asn1Util.describeTag(tag)).append(", length: ").append(length).append(")").toString());
        }

        try {
            // primitiveEnd is the absolute offset just after the header plus the content length.
            bytesWritten += writeHeader(false, tag, length);
            inPrimitive = true;
            primitiveEnd = bytesWritten + length;
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
    }

    @Override
    public void putLong(int tag, long contentLen) {
        if (inPrimitive) {
            throw new Asn1Exception(MessageUtils.newBuilder("Call to beginConstructed() while processing a primitive. (tag: ")
                    .append(Asn1Util.describeTag(tag)).append(", length: ").append(contentLen).append(")").toString());
        }

        if (contentLen < 0 && contentLen != -1) {
            throw new IllegalArgumentException("Invalid length: " + contentLen);
        }

        try {
            bytesWritten += writeHeader(true, tag, contentLen);

            // The stack holds the absolute end offset, or -1 for indefinite length.
            pushLength(contentLen != -1 ? bytesWritten + contentLen : -1);
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
    }

    /**
     * Write a complete TLV tuple of type primitive given a <code>ByteBuffer</code>.
     *
     * @param tag
     *            The tag of the BER value.
     * @param buffer
     *            The body of the BER data value.
     */
    @Override
    public void putBuffer(int tag, ByteBuffer buffer) {
        byte[] src = ByteUtil.toBytes(buffer);
        putBytes(tag, src, 0, src.length);
    }

    /**
     * Write a complete TLV tuple of type primitive given a byte array.
     *
     * @param tag
     *            The tag of the BER value.
     * @param buffer
     *            An array of bytes containing the body of the BER data value.
     * @param offset
     *            The offset in the array of the first byte of the body.
     * @param length
     *            The number of bytes to read from the array (and to write).
     */
    @Override
    public void putBytes(int tag, byte[] buffer, int offset, int length) {
        if (inPrimitive) {
            throw new Asn1Exception(MessageUtils.newBuilder("Call to primitive() while already processing a primitive. (tag: ")
                    .append(Asn1Util.describeTag(tag)).append(", length: ").append(length).append(")").toString());
        }

        try {
            bytesWritten += writeHeader(false, tag, length);
            out.write(buffer, offset, length);
            // Writes a whole TLV at once; no endPrimitive call follows.
            bytesWritten += length;
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
    }

    public void writePreEncoded(ByteBuffer buffer) {
        // Writes the remaining bytes starting at the buffer's position. The
        // buffer must be array-backed.
        update(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
    }

    /**
     * Writes the contents of a byte array to the stream, if allowed.
     *
     * @param data
     *            The array to write data from.
     * @param offset
     *            The location in the array to start writing.
     * @param length
     *            The number of bytes to write.
     */
    @Override
    public void update(byte[] data, int offset, int length) {
        if (inPrimitive) {
            throw new Asn1Exception("Call to preEncoded() while processing a primitive.");
        }

        // These bytes count toward enclosing lengths but are not parsed or checked.
        try {
            out.write(data, offset, length);
            bytesWritten += length;
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
    }

    public void endPrimitive() {
        if (!inPrimitive) {
            throw new Asn1Exception("Call to endPrimitive() without a previous corresponding call to beginPrimitive().");
        } else if (bytesWritten != primitiveEnd) {
            throw new Asn1Exception("Incorrect number of content bytes provided for primitive BER Data Value.");
        }

        inPrimitive = false;
    }

    public void updatePrimitiveContent(byte[] data, int offset, int length) {
        if (!inPrimitive) {
            throw new Asn1Exception("Call to updatePrimitiveContent() without a previous corresponding call to beginPrimitive().");
        }

        try {
            out.write(data, offset, length);
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }

        bytesWritten += length;

        // The check runs after the write, so the excess bytes have already reached the output when
        // the exception is thrown.
        if (bytesWritten > primitiveEnd) {
            throw new Asn1Exception("Too many content bytes provided in call to updatePrimitiveContent().");
        }
    }

    public long getBytesWritten() {
        return bytesWritten;
    }
}
