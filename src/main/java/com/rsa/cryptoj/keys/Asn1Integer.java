package com.rsa.cryptoj.keys;

import java.math.BigInteger;

/**
 * INTEGER value; the content is the two's complement big-endian encoding.
 */
public final class Asn1Integer extends ByteValue
{
    public Asn1Integer(BigInteger value)
    {
        this(IntegerType.INSTANCE, value);
    }

    public Asn1Integer(long value)
    {
        this(IntegerType.INSTANCE, value);
    }

    Asn1Integer(IntegerType type, BigInteger value)
    {
        // Minimal two's complement: 255 gives 00 FF, -1 gives FF.
        super(type, value.toByteArray());
    }

    Asn1Integer(IntegerType type, long value)
    {
        this(type, BigInteger.valueOf(value));
    }

    Asn1Integer(IntegerType type, byte[] content)
    {
        super(type, content);
    }

    @Override
    Asn1Value sameDefinition(AsnType newType)
    {
        // The same content bytes under another INTEGER type definition.
        return new Asn1Integer((IntegerType) newType, bytes);
    }

    public BigInteger getValue()
    {
        // Empty content makes BigInteger throw NumberFormatException.
        return new BigInteger(bytes);
    }

    public BigInteger getBigInteger()
    {
        return getValue();
    }

    public BigInteger bigIntegerValue()
    {
        return getValue();
    }

    public BigInteger getBigIntegerValue()
    {
        return getValue();
    }

    public BigInteger toBigInteger()
    {
        return getValue();
    }

    public int intValue()
    {
        // Keeps only the low 32 bits: 2^32 + 5 gives 5.
        return getValue().intValue();
    }

    public int getIntValue()
    {
        return intValue();
    }

    public long longValue()
    {
        // Keeps only the low 64 bits.
        return getValue().longValue();
    }

    /**
     * The content bytes (two's complement, big-endian), as a copy.
     */
    public byte[] getBytes()
    {
        return (byte[]) bytes.clone();
    }

    @Override
    public boolean equals(Object obj)
    {
        // The instanceof check stops other ByteValue kinds with equal bytes from matching.
        return obj instanceof Asn1Integer && super.equals(obj);
    }

    @Override
    public String toString()
    {
        return getValue().toString();
    }
}
