/*
 * Describes the ASN.1 ENUMERATED type (universal tag 10) and turns Java numbers or raw content
 * bytes into EnumeratedValue objects bound to this descriptor. A shared INSTANCE carries the
 * default tags, and copyWithTags makes retagged copies that keep the same conversion logic.
 */
package com.rsa.cryptoj.keys;

import java.math.BigInteger;

/* 
   Type descriptor for an ASN.1 ENUMERATED value.
 */
public final class AsnEnumerated extends PrimitiveType {
    public static final AsnEnumerated INSTANCE = new AsnEnumerated();

    private AsnEnumerated() {
        this(-1, 10, null);
    }

    private AsnEnumerated(int explicitTag, int implicitTag, String name) {
        super(explicitTag, implicitTag, 10, name);
    }

    @Override
    AsnType copyWithTags(int explicitTag, int implicitTag, String name) {
        return new AsnEnumerated(explicitTag, implicitTag, name);
    }

    @Override
    Asn1Value fromObject(Object value) {

        if (value != null) {
            if (value instanceof BigInteger)
                return new EnumeratedValue(this, (BigInteger) value);
            else if (value instanceof Number)
                return new EnumeratedValue(this, ((Number) value).longValue());
        }

        return super.fromObject(value);
    }

    @Override
    Asn1Value fromPrimitiveBytes(byte[] contents) {
        // A null array is treated as a caller error, while an empty array is treated as a
        // malformed encoding.
        if (contents == null) {
            throw new IllegalArgumentException("The content parameter is null.");
        } else if (contents.length <= 0) {
            throw new Asn1Exception("Empty content for EnumeratedValue.");
        }

        // Remove redundant sign bytes from the value, keeping one only where the next byte needs it.
        int readPos = 1;
        // Only a leading 0x00 or 0xFF byte can be redundant, so any other first byte keeps the
        // whole array.
        switch (contents[0]) {
            case 0x00:
                while (((contents.length - readPos) > 0)
                        && (contents[readPos] == (byte) 0x00)) {
                    ++readPos;
                }
                if (((contents.length - readPos) > 0) && (contents[readPos] > 0)) {
                    ++readPos;
                }
                break;

            case (byte) 0xFF:
                while (((contents.length - readPos) > 0)
                        && (contents[readPos] == (byte) 0xFF)) {
                    ++readPos;
                }
                if (((contents.length - readPos) > 0) && (contents[readPos] < 0)) {
                    ++readPos;
                }
                break;
        }
        // Stepping back one makes the slice start at the one kept sign byte or the first
        // significant byte. For example, {00,00,80} gives {00,80}, {00,00,7F} gives {7F}, and
        // {00,00} gives {00}.
        --readPos;

        // Create an EnumeratedValue.
        return new EnumeratedValue(this, ByteUtil.slice(contents, readPos,
                contents.length - readPos));
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append(super.toString());

        builder.append("ENUMERATED");

        return builder.toString();
    }
}
