package com.rsa.cryptoj.keys;

/**
 * NULL value: no content bytes.
 */
public final class Asn1Null extends ByteValue
{
    public Asn1Null()
    {
        this(NullType.INSTANCE);
    }

    Asn1Null(NullType type)
    {
        super(type, new byte[0]);
    }

    @Override
    Asn1Value sameDefinition(AsnType newType)
    {
        return new Asn1Null((NullType) newType);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Any two NULL values are equal, whatever their type or tags.
        return obj instanceof Asn1Null;
    }

    @Override
    public String toString()
    {
        return "NULL";
    }
}
