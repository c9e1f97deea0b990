/*
 * Stores an ENUMERATED value as its two's-complement content bytes and reads them back as a signed
 * integer.
 */
package com.rsa.cryptoj.keys;

import java.math.BigInteger;

/**
 * ENUMERATED value; the content is encoded like an INTEGER.
 */
public final class EnumeratedValue extends ByteValue
{
    EnumeratedValue(AsnEnumerated type, BigInteger value)
    {
        // toByteArray gives the minimal two's-complement form; for example, 128 becomes the two
        // bytes 00 80.
        super(type, value.toByteArray());
    }

    EnumeratedValue(AsnEnumerated type, long value)
    {
        this(type, BigInteger.valueOf(value));
    }

    EnumeratedValue(AsnEnumerated type, byte[] content)
    {
        super(type, content);
    }

    @Override
    Asn1Value sameDefinition(AsnType newType)
    {
        // The same content bytes are reused under the new type.
        return new EnumeratedValue((AsnEnumerated) newType, bytes);
    }

    public int getValue()
    {
        // intValue keeps only the low 32 bits, so a content longer than four bytes loses its high
        // part.
        return new BigInteger(bytes).intValue();
    }

    public int getIntValue()
    {
        return getValue();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Both sides must be EnumeratedValue, so a byte-equal value of another kind is not equal.
        return obj instanceof EnumeratedValue && super.equals(obj);
    }

    @Override
    public String toString()
    {
        return new BigInteger(bytes).toString();
    }
}
