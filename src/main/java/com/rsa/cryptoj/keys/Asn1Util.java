/*
 * Gathers static ASN.1 helpers that other key and certificate code reaches under many alias names,
 * each of which forwards to one core method. identifier packs tags, build makes values from Java
 * objects, encode produces DER, decodeFirst decodes, and skipHeader and nextElement step through
 * DER held in a ByteBuffer. Overloads that take a type name resolve it through the shared
 * TypeRegistry and then reach the same core. The class keeps no state of its own.
 */
package com.rsa.cryptoj.keys;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;

/**
 * Static ASN.1 helpers: tag values, building values from objects by type or by the name of a
 * registered type definition, DER encoding, decoding, and stepping through DER in a buffer.
 * <p>
 * A tag value holds the tag class in bits 28 and 29 and the tag number below them, so a universal
 * tag is its number and -1 stays free to mean "no tag". Malformed input raises Asn1Exception.
 */
public final class Asn1Util
{
    private static final int CLASS_SHIFT = 28;
    /**
     * NUMBER_MASK is 0x0FFFFFFF, the 28 bits that sit below the class bits.
     */
    private static final int NUMBER_MASK = (1 << CLASS_SHIFT) - 1;
    /**
     * Indexed by tag class 0 to 3. Context-specific (2) has an empty name, so it prints as a bare
     * number such as [0].
     */
    private static final String[] CLASS_NAMES = {"UNIVERSAL ", "APPLICATION ", "", "PRIVATE "};

    private Asn1Util()
    {
    }

    // ---- tags ----

    public static int identifier(int tagClass, int tagNumber)
    {
        // The number is masked to 28 bits so it cannot reach the class bits. For example,
        // identifier(2, 3) is 0x20000003 and identifier(0, 16) is just 16.
        return (tagClass << CLASS_SHIFT) | (tagNumber & NUMBER_MASK);
    }

    /**
     * Returns the packed value, the same as identifier, not any BER identifier octets.
     */
    public static int encodeTag(int tagClass, int tagNumber)
    {
        return identifier(tagClass, tagNumber);
    }

    /**
     * The context-specific tag with the given number, as in [0].
     */
    public static int contextTag(int tagNumber)
    {
        return identifier(2, tagNumber);
    }

    /**
     * tag, tagOf, explicitTag and encodeTag(int) all return exactly contextTag; none of them
     * records implicit or explicit tagging.
     */
    public static int tag(int tagNumber)
    {
        return contextTag(tagNumber);
    }

    public static int tagOf(int tagNumber)
    {
        return contextTag(tagNumber);
    }

    public static int explicitTag(int tagNumber)
    {
        return contextTag(tagNumber);
    }

    public static int encodeTag(int tagNumber)
    {
        return contextTag(tagNumber);
    }

    public static int tagClass(int tag)
    {
        // The unsigned shift stops the sign bit from spreading, and the mask of 3 keeps only the
        // two class bits.
        return (tag >>> CLASS_SHIFT) & 3;
    }

    public static int tagClassOf(int tag)
    {
        return tagClass(tag);
    }

    public static int tagNumber(int tag)
    {
        return tag & NUMBER_MASK;
    }

    /**
     * The number of the tag a CHOICE alternative carries, which tells the alternatives apart.
     */
    public static int choiceIndex(int tag)
    {
        return tagNumber(tag);
    }

    public static int getKind(int tag)
    {
        // getKind, generalNameType and toNameType likewise return only the tag number and drop the
        // class.
        return tagNumber(tag);
    }

    public static int generalNameType(int tag)
    {
        return tagNumber(tag);
    }

    public static int toNameType(int tag)
    {
        return tagNumber(tag);
    }

    public static String describeTag(int tag)
    {
        // -1 must be tested first, because unpacked it reads as class 3 with number 0x0FFFFFFF and
        // would print as a PRIVATE tag. For example, contextTag(0) prints "[0]" and identifier(0,
        // 16) prints "[UNIVERSAL 16]".
        if (tag == -1)
            return "[none]";
        return "[" + CLASS_NAMES[tagClass(tag)] + tagNumber(tag) + "]";
    }

    public static String tagToString(int tag)
    {
        return describeTag(tag);
    }

    // ---- building values ----

    /**
     * Builds a value of the type from an object: an Asn1Value of the type, or the Java form the
     * type takes (Object[] or List for SEQUENCE/SET, BigInteger or Number for INTEGER, byte[]
     * for OCTET STRING, String for OBJECT IDENTIFIER and strings, Date for times, ...), with null
     * for an absent OPTIONAL or DEFAULT component.
     */
    public static Asn1Value build(AsnType type, Object value)
    {
        // The conversion, including what a null or unsuitable object gives, is left entirely to
        // the type's fromObject.
        return type.fromObject(value);
    }

    /**
     * Builds a value of the registered type with the given name.
     */
    public static Asn1Value build(String typeName, Object value)
    {
        // The name is resolved through the shared TypeRegistry on every call; each String overload
        // below does the same.
        return build(lookup(typeName), value);
    }

    public static Asn1Value buildNamed(String typeName, Object value)
    {
        return build(typeName, value);
    }

    public static Asn1Value buildSequence(String typeName, Object value)
    {
        return build(typeName, value);
    }

    public static Asn1Value create(String typeName, Object value)
    {
        return build(typeName, value);
    }

    public static Asn1Value create(AsnType type, Object value)
    {
        return build(type, value);
    }

    public static Asn1Value createNamed(String typeName, Object value)
    {
        return build(typeName, value);
    }

    public static Asn1Value createValue(String typeName, Object value)
    {
        return build(typeName, value);
    }

    public static Asn1Value createValue(AsnType type, Object value)
    {
        return build(type, value);
    }

    public static Asn1Value createFromList(String typeName, List values)
    {
        // The list goes to build unchanged, and build takes a List as the form of a SEQUENCE, SET
        // or collection.
        return build(typeName, values);
    }

    public static Asn1Value compose(String typeName, Object value)
    {
        return build(typeName, value);
    }

    public static Asn1Value newSequence(String typeName, Object value)
    {
        return build(typeName, value);
    }

    public static Asn1Value newSequenceOf(String typeName, Object value)
    {
        return build(typeName, value);
    }

    public static Asn1Value newChoice(String typeName, Object value)
    {
        return build(typeName, value);
    }

    public static Asn1Value newString(CharacterStringType type, String text)
    {
        return build(type, text);
    }

    public static Asn1Value newTime(AsnType type, Date time)
    {
        return build(type, time);
    }

    public static Asn1Value wrap(AsnType type, Object value)
    {
        return build(type, value);
    }

    public static Asn1Value wrapAs(String typeName, Object value)
    {
        return build(typeName, value);
    }

    public static Asn1Value encodeValue(AsnType type, Object value)
    {
        return build(type, value);
    }

    /**
     * The components of a SEQUENCE, SET or collection value, absent ones as null, in a form that
     * build accepts again.
     */
    public static Object[] valuesOf(Asn1Value value)
    {
        // Reads indexes 0 to size() - 1 through elementAt, so an empty value gives an empty array.
        Object[] values = new Object[value.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = value.elementAt(i);
        return values;
    }

    // ---- encoding ----

    /**
     * The DER encoding of the value.
     */
    public static byte[] encode(Asn1Value value)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The value writes itself through a BerEncoder over an in-memory stream, and the collected
        // bytes are the result.
        value.writeDer(new BerEncoder(out));
        return out.toByteArray();
    }

    public static byte[] encodeBytes(Asn1Value value)
    {
        return encode(value);
    }

    public static byte[] encodedBytes(Asn1Value value)
    {
        return encode(value);
    }

    public static byte[] encodeValue(Asn1Value value)
    {
        return encode(value);
    }

    public static byte[] toBytes(Asn1Value value)
    {
        return encode(value);
    }

    public static byte[] toByteArray(Asn1Value value)
    {
        return encode(value);
    }

    public static byte[] toDer(Asn1Value value)
    {
        return encode(value);
    }

    public static byte[] contentOf(Asn1Value value)
    {
        // Despite its name, contentOf returns the whole DER encoding, tag and length included, the
        // same as encode.
        return encode(value);
    }

    /**
     * The DER encoding of a Name value, as X500Principal takes it.
     */
    public static byte[] encodeName(Asn1Value name)
    {
        return encode(name);
    }

    /**
     * The DER encoding of the value, for example to be put in an OCTET STRING.
     */
    public static byte[] wrap(Asn1Value value)
    {
        return encode(value);
    }

    /**
     * Writes the DER encoding of the value into the buffer at its position.
     */
    public static void encodeInto(Asn1Value value, ByteBuffer buffer)
    {
        // The buffer needs room for the whole encoding; otherwise ByteBuffer.put throws
        // BufferOverflowException.
        buffer.put(encode(value));
    }

    /**
     * Writes a BER header (identifier and length octets) into the buffer.
     */
    public static void writeHeader(boolean constructed, int tag, long length, ByteBuffer buffer)
    {
        BerEncoder.putHeader(constructed, tag, length, buffer);
    }

    // ---- decoding ----

    static AsnType lookup(String typeName)
    {
        return TypeRegistry.INSTANCE.lookup(typeName);
    }

    /**
     * Decodes the value whose header the stream has just read (nextValue()).
     */
    public static Asn1Value decode(AsnType type, BerInputStream in)
    {
        try
        {
            // Only IOException is translated here, and the Asn1Exception keeps it as the cause and
            // carries its message.
            return type.decode(in);
        }
        catch (IOException e)
        {
            throw new Asn1Exception("Invalid BER encoding: " + e.getMessage(), e);
        }
    }

    /**
     * Decodes the first value read from the stream.
     */
    public static Asn1Value decode(AsnType type, InputStream in)
    {
        return decodeFirst(type, BerInputStream.fromStream(in));
    }

    private static Asn1Value decodeFirst(AsnType type, BerInputStream ber)
    {
        try
        {
            // A false nextValue means the input held no value at all; this is reported as an
            // Asn1Exception rather than as a null result.
            if (!ber.nextValue())
                throw new Asn1Exception("No BER data value to decode.");
        }
        catch (IOException e)
        {
            throw new Asn1Exception("Invalid BER encoding: " + e.getMessage(), e);
        }
        return decode(type, ber);
    }

    public static Asn1Value decode(AsnType type, byte[] encoding, int offset)
    {
        if (encoding == null)
            throw new Asn1Exception("No BER data value to decode.");
        // An offset equal to the length is allowed. It yields an empty buffer and then the "No BER
        // data value" error from decodeFirst.
        if (offset < 0 || offset > encoding.length)
            throw new IllegalArgumentException("The offset parameter is out of bounds: " + offset);
        // The wrapped buffer runs from offset to the end of the array, and any bytes after the
        // first value are left unread.
        return decodeFirst(type, BerInputStream.fromBuffer(ByteBuffer.wrap(encoding, offset, encoding.length - offset)));
    }

    public static Asn1Value decode(AsnType type, byte[] encoding)
    {
        return decode(type, encoding, 0);
    }

    /**
     * Decodes the value at the buffer's position and moves the position past it.
     */
    public static Asn1Value decode(AsnType type, ByteBuffer buffer)
    {
        return decodeFirst(type, BerInputStream.fromBuffer(buffer));
    }

    public static Asn1Value decode(String typeName, BerInputStream in)
    {
        return decode(lookup(typeName), in);
    }

    public static Asn1Value decode(String typeName, InputStream in)
    {
        return decode(lookup(typeName), in);
    }

    public static Asn1Value decode(String typeName, byte[] encoding, int offset)
    {
        return decode(lookup(typeName), encoding, offset);
    }

    public static Asn1Value decode(String typeName, byte[] encoding)
    {
        return decode(lookup(typeName), encoding, 0);
    }

    public static Asn1Value decode(String typeName, ByteBuffer buffer)
    {
        return decode(lookup(typeName), buffer);
    }

    public static Asn1Value decodeNamed(String typeName, byte[] encoding, int offset)
    {
        return decode(typeName, encoding, offset);
    }

    public static Asn1Value decodeNamed(String typeName, BerInputStream in)
    {
        return decode(typeName, in);
    }

    public static Asn1Value decodeByName(String typeName, byte[] encoding, int offset)
    {
        return decode(typeName, encoding, offset);
    }

    public static Asn1Value decodeByName(String typeName, BerInputStream in)
    {
        return decode(typeName, in);
    }

    public static Asn1Value decodeBuffer(String typeName, ByteBuffer buffer)
    {
        return decode(typeName, buffer);
    }

    public static Asn1Value decodeAs(AsnType type, byte[] encoding, int offset)
    {
        return decode(type, encoding, offset);
    }

    public static Asn1Value build(String typeName, byte[] encoding, int offset)
    {
        // This build overload decodes rather than builds: it is decode by type name.
        return decode(typeName, encoding, offset);
    }

    public static Asn1Value buildBytes(String typeName, byte[] encoding, int offset)
    {
        return decode(typeName, encoding, offset);
    }

    public static Asn1Value buildRaw(String typeName, byte[] encoding, int offset)
    {
        return decode(typeName, encoding, offset);
    }

    public static Asn1Value parse(String typeName, byte[] encoding, int offset)
    {
        return decode(typeName, encoding, offset);
    }

    public static Asn1Value parse(String typeName, byte[] encoding)
    {
        return decode(typeName, encoding);
    }

    public static Asn1Value parse(String typeName, ByteBuffer buffer)
    {
        return decode(typeName, buffer);
    }

    public static Asn1Value parse(AsnType type, byte[] encoding)
    {
        return decode(type, encoding, 0);
    }

    public static Asn1Value parseAs(AsnType type, ByteBuffer buffer)
    {
        return decode(type, buffer);
    }

    public static Asn1Value parseString(CharacterStringType type, ByteBuffer buffer)
    {
        return decode(type, buffer);
    }

    public static Asn1Value read(AsnType type, BerInputStream in)
    {
        return decode(type, in);
    }

    public static Asn1Value read(AsnType type, ByteBuffer buffer)
    {
        return decode(type, buffer);
    }

    public static Asn1Value readValue(AsnType type, InputStream in)
    {
        return decode(type, in);
    }

    public static Asn1Value readValue(AsnType type, BerInputStream in)
    {
        return decode(type, in);
    }

    // ---- DER in a buffer ----

    /**
     * Reads the header at the buffer's position, moves the position past it and returns the
     * content length (-1 for indefinite length).
     */
    public static long skipHeader(ByteBuffer buffer)
    {
        // Worked example: for 30 82 01 00, the tag byte 0x30 is a single octet and 0x82 says two
        // length octets follow. The result is 256, which must not exceed what remains in the
        // buffer.
        if (!buffer.hasRemaining())
            throw new Asn1Exception("Premature end of BER data.");
        int b = buffer.get() & 0xff;
        // Low five bits all set marks a long-form tag number. Its further octets continue while
        // bit 8 is set, and they are skipped, not decoded.
        if ((b & 0x1f) == 0x1f)
        {
            do
            {
                if (!buffer.hasRemaining())
                    throw new Asn1Exception("Premature end of BER data.");
                b = buffer.get() & 0xff;
            }
            while ((b & 0x80) != 0);
        }
        if (!buffer.hasRemaining())
            throw new Asn1Exception("Premature end of BER data.");
        int first = buffer.get() & 0xff;
        // Short form: a first length octet below 0x80 is the length itself.
        if (first < 0x80)
            return first;
        int octets = first & 0x7f;
        // 0x80 with a count of zero is the indefinite form. It is reported as -1, and no further
        // octets are consumed.
        if (octets == 0)
            return -1;
        // More than eight length octets would not fit in a long, and all the counted octets must
        // be present in the buffer.
        if (octets > 8 || buffer.remaining() < octets)
            throw new Asn1Exception("Invalid BER length.");
        long length = 0;
        for (int i = 0; i < octets; i++)
            length = (length << 8) | (buffer.get() & 0xff);
        // An eight-octet length with its top bit set turns negative and is rejected here, along
        // with any length that runs past the buffer's limit.
        if (length < 0 || length > buffer.remaining())
            throw new Asn1Exception("BER data value extends past the end of the data.");
        return length;
    }

    public static long readHeader(ByteBuffer buffer)
    {
        return skipHeader(buffer);
    }

    public static long enterSequence(ByteBuffer buffer)
    {
        return skipHeader(buffer);
    }

    public static long flipForRead(ByteBuffer buffer)
    {
        // flipForRead does not flip the buffer. Like readHeader and enterSequence, it only reads
        // the header and leaves the position at the content.
        return skipHeader(buffer);
    }

    /**
     * Returns the whole element (header and content) at the buffer's position as a buffer of its
     * own, and moves the position past it. The element must have a definite length.
     */
    public static ByteBuffer nextElement(ByteBuffer buffer)
    {
        // The start is taken before the header is read, so the returned element includes its
        // header.
        int start = buffer.position();
        long length = skipHeader(buffer);
        if (length < 0)
            throw new Asn1Exception("Indefinite length not supported here.");
        // skipHeader has already checked the length against the remaining bytes, so end stays
        // within the limit.
        int end = buffer.position() + (int) length;
        // The duplicate shares content with the source, so the slice is a view, not a copy, and
        // its position 0 is the element's first header byte.
        ByteBuffer element = buffer.duplicate();
        element.position(start);
        element.limit(end);
        buffer.position(end);
        return element.slice();
    }

    public static ByteBuffer readElement(ByteBuffer buffer)
    {
        return nextElement(buffer);
    }

    public static ByteBuffer readBody(ByteBuffer buffer)
    {
        // readBody also returns the header together with the content, the same as nextElement.
        return nextElement(buffer);
    }

    /**
     * Moves the position past the whole element at it.
     */
    public static void skipElement(ByteBuffer buffer)
    {
        // An indefinite length is rejected here, as it is in nextElement.
        nextElement(buffer);
    }

    public static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        // Reads 4096-byte chunks until the end of the stream; the stream is not closed here.
        while ((n = in.read(chunk)) != -1)
            out.write(chunk, 0, n);
        return out.toByteArray();
    }

    public static ByteBuffer readFully(InputStream in) throws IOException
    {
        // The returned buffer wraps the array that readAll built, with position 0 and the limit at
        // its length.
        return ByteBuffer.wrap(readAll(in));
    }
}
