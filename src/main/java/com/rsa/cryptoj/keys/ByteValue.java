package com.rsa.cryptoj.keys;

import java.util.Arrays;

/**
 * Represents any general binary data.
 */
abstract class ByteValue extends Asn1Value
{
    /**
     * The binary data of this object.
     */
    final byte [] bytes;

    /**
     * Construct an instance from a byte array.
     *
     * @param type   the type of the new instance.
     * @param bytes  raw byte representation of the value.
     */
    ByteValue(AsnType type, byte [] bytes)
    {
        // The array is held by reference, not copied, so changes the caller later makes to it
        // alter this value.
        super(type, bytes.length, true);
        this.bytes = bytes;
    }

    @Override
    void encodeContent(CryptoSink out)
    {
        writeDerContent(out);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Any ByteValue subclass with equal bytes compares equal here, whatever its type or tag.
        if (obj == null || ! (obj instanceof ByteValue)) return false;
        ByteValue other = (ByteValue)obj;
        return Arrays.equals(bytes, other.bytes);
    }

    @Override
    void writeDerContent(CryptoSink out)
    {
        // The contents are written under the type's implicit tag, so retagging changes the tag but
        // not the bytes.
        out.putBytes(type.getImplicitTag(), bytes, 0, bytes.length);
    }

    @Override
    public int hashCode()
    {
        return ByteUtil.hash(bytes);
    }
}
