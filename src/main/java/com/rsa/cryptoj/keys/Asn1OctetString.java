package com.rsa.cryptoj.keys;

import java.nio.ByteBuffer;

/**
 * OCTET STRING value.
 */
public final class Asn1OctetString extends ByteValue
{
    public Asn1OctetString(byte[] octets)
    {
        this(OctetStringType.INSTANCE, octets);
    }

    Asn1OctetString(OctetStringType type, byte[] octets)
    {
        super(type, octets);
    }

    @Override
    Asn1Value sameDefinition(AsnType newType)
    {
        return new Asn1OctetString((OctetStringType) newType, bytes);
    }

    /**
     * The stored octets themselves, not a copy.
     */
    public byte[] getOctets()
    {
        return bytes;
    }

    public byte[] getBytes()
    {
        // getBytes, getValue and getContent also return the stored array; use getBytesCopy for a
        // copy.
        return bytes;
    }

    public byte[] getValue()
    {
        return bytes;
    }

    public byte[] getContent()
    {
        return bytes;
    }

    public byte[] getBytesCopy()
    {
        return (byte[]) bytes.clone();
    }

    public ByteBuffer asByteBuffer()
    {
        // The buffer shares the stored array, so writes through it change this value.
        return ByteBuffer.wrap(bytes);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Asn1OctetString && super.equals(obj);
    }

    @Override
    public String toString()
    {
        return ByteUtil.toHexString(bytes);
    }
}
