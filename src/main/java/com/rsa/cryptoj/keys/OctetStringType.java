/*
 * Maps OCTET STRING values between Java objects and content bytes: fromObject accepts a byte array
 * or a ByteBuffer, fromPrimitiveBytes wraps decoded content, and copyWithTags makes tagged
 * variants that keep universal tag 4.
 */
package com.rsa.cryptoj.keys;

import java.nio.ByteBuffer;

/**
 * The OCTET STRING type: its values are Asn1OctetString. BER allows the constructed form.
 */
public final class OctetStringType extends DerPrimitive
{
    public static final OctetStringType INSTANCE = new OctetStringType();

    /**
     * TYPE and OCTET_STRING name the same single instance as INSTANCE, so all three compare equal
     * by reference.
     */
    public static final OctetStringType TYPE = INSTANCE;

    public static final OctetStringType OCTET_STRING = INSTANCE;

    private OctetStringType()
    {
        this(-1, 4, null);
    }

    private OctetStringType(int explicitTag, int implicitTag, String name)
    {
        super(explicitTag, implicitTag, 4, name);
    }

    @Override
    AsnType copyWithTags(int explicitTag, int implicitTag, String name)
    {
        return new OctetStringType(explicitTag, implicitTag, name);
    }

    @Override
    Asn1Value fromObject(Object value)
    {
        if (value instanceof byte[])
            return new Asn1OctetString(this, (byte[]) value);
        // The buffer's bytes are turned into an array by ByteUtil.toBytes before wrapping.
        if (value instanceof ByteBuffer)
            return new Asn1OctetString(this, ByteUtil.toBytes((ByteBuffer) value));
        // Any other kind of object is handed to the superclass's fromObject.
        return super.fromObject(value);
    }

    @Override
    Asn1Value fromPrimitiveBytes(byte[] content)
    {
        // Only null is refused; an empty array gives an empty OCTET STRING.
        if (content == null)
            throw new IllegalArgumentException("The content parameter is null.");
        return new Asn1OctetString(this, content);
    }

    @Override
    public String toString()
    {
        return super.toString() + "OCTET STRING";
    }
}
