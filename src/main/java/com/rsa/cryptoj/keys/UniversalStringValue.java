/*
 * Holds a value of an ASN.1 character string type as its raw content bytes and converts between
 * those bytes and Java strings according to the type. When the type's implicit tag is 28, the
 * class's own encoder and decoder use four big-endian bytes per character. Any other tag uses the
 * Charset that the CharacterStringType carries. getBytes hands out a copy of the bytes,
 * asByteBuffer shares them, and indefinite-length output streams them through
 * IndefiniteLengthStream.
 */
package com.rsa.cryptoj.keys;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

import support.text.format.util.MessageUtils;

public class UniversalStringValue extends ByteValue {
    private static final int REPLACEMENT_CHAR = 0xfffd;

    public UniversalStringValue(CharacterStringType type, String s) {
        // Tag 28 is the universal tag of UniversalString; encodeString chooses the four-byte form
        // for it and the type's charset otherwise.
        this(type, encodeString(type.getImplicitTag(), type.charset, s));
    }

    public UniversalStringValue(CharacterStringType type, byte[] bytes) {
        super(type, bytes);
    }

    public UniversalStringValue(CharacterStringType type, byte[] bytes, int offset, int length) {
        this(type, ByteUtil.copyRange(bytes, offset, length));
    }

    private static int readInt32(byte[] contents, int position) {
        // A big-endian 32-bit read. A first byte of 0x80 or above sets the sign bit, so the result
        // comes out negative.
        return (contents[position++] << 24) + ((contents[position++] & 0xff) << 16) + ((contents[position++] & 0xff) << 8) + (contents[position++] & 0xff);
    }

    private static String decodeUtf32(byte[] contents) {
        // One char per four bytes; one to three trailing bytes are ignored.
        char[] result = new char[contents.length / 4];
        int contentsPos = 0;
        for (int i = 0; i < result.length; i++) {
            int codepoint = readInt32(contents, contentsPos);
            // Anything negative or from 0xFFFD up becomes U+FFFD, so supplementary code points
            // such as 0x0001F600 are not kept.
            if (codepoint < 0 || codepoint >= 0xfffd)
                codepoint = REPLACEMENT_CHAR;
            result[i] = (char) codepoint;
            contentsPos += 4;
        }
        return new String(result);
    }

    private static byte[] encodeString(int tag, Charset encoding, String s) {
        if (tag == 28)
            return encodeUtf32(s);
        try {
            // getBytes by charset name throws the checked UnsupportedEncodingException, which is
            // rethrown as an Asn1Exception.
            return s.getBytes(encoding.name());
        } catch (UnsupportedEncodingException e) {
            throw new Asn1Exception(e);
        }
    }

    /**
     * Writes each UTF-16 char as four big-endian bytes. A char is 16 bits, so the first two bytes
     * are always zero: 'A' becomes 00 00 00 41. A supplementary character is written as its two
     * surrogate chars, eight bytes in all.
     */
    private static byte[] encodeUtf32(String s) {
        byte[] result = new byte[s.length() * 4];
        int pos = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            result[pos++] = (byte) (c >> 24);
            result[pos++] = (byte) (c >> 16);
            result[pos++] = (byte) (c >> 8);
            result[pos++] = (byte) c;
        }
        return result;
    }

    @Override
    Asn1Value sameDefinition(AsnType newType) {
        return new UniversalStringValue((CharacterStringType) newType, this.bytes);
    }

    @Override
    void writeIndefiniteContent(CryptoSink encoder) {
        try {
            // Streams the bytes tagged with the type's implicit and universal tags. close follows
            // the write, and an IOException becomes an Asn1Exception.
            IndefiniteLengthStream stream = new IndefiniteLengthStream(this.type.getImplicitTag(), this.type.getUniversalTag(), encoder);
            stream.write(this.bytes);
            stream.close();
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
    }

    @Override
    public boolean equals(Object another) {
        // Only the same class can match. The check then compares this type's universal tag with
        // the one from the other value's getTagValue(), then the content bytes.
        if (another == null || another.getClass() != getClass())
            return false;
        if (another == this)
            return true;
        UniversalStringValue anotherValue = (UniversalStringValue) another;
        if (this.type.getUniversalTag() != anotherValue.getTagValue().getUniversalTag())
            return false;
        return Arrays.equals(this.bytes, anotherValue.bytes);
    }

    @Override
    public String getUniversalTag() {
        // The string text in single quotes, so abc gives 'abc'; SequenceOfValue.toString shows
        // elements this way.
        return MessageUtils.newBuilder("'").append(toString()).append("'").toString();
    }

    public byte[] getBytes() {
        return (byte[]) bytes.clone();
    }

    public ByteBuffer asByteBuffer() {
        // ByteBuffer.wrap shares the stored array, so writes through the buffer change this value,
        // unlike the copy from getBytes.
        return ByteBuffer.wrap(this.bytes);
    }

    @Override
    public String toString() {
        if (this.type.getImplicitTag() == 28)
            return decodeUtf32(this.bytes);
        // Charset.decode replaces malformed input instead of throwing.
        return ((CharacterStringType) this.type).charset.decode(ByteBuffer.wrap(this.bytes)).toString();
    }
}
