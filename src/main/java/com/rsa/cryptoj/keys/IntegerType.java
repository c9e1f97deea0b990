/*
 * Defines the ASN.1 INTEGER type, universal tag 2, with one shared untagged instance and retagged
 * copies. It turns BigIntegers, other Numbers, byte arrays and INTEGER values of another tag into
 * Asn1Integer values.
 */
package com.rsa.cryptoj.keys;

import java.math.BigInteger;

/**
 * The INTEGER type: its values are Asn1Integer.
 */
public final class IntegerType extends PrimitiveType
{
    public static final IntegerType INSTANCE = new IntegerType();

    private IntegerType()
    {
        // -1 means no explicit tag; 2 is INTEGER's universal tag.
        this(-1, 2, null);
    }

    private IntegerType(int explicitTag, int implicitTag, String name)
    {
        super(explicitTag, implicitTag, 2, name);
    }

    @Override
    AsnType copyWithTags(int explicitTag, int implicitTag, String name)
    {
        return new IntegerType(explicitTag, implicitTag, name);
    }

    @Override
    Asn1Value fromObject(Object value)
    {
        if (value instanceof BigInteger)
            return new Asn1Integer(this, (BigInteger) value);
        // Other Numbers go through longValue, so a Double loses its fraction.
        if (value instanceof Number)
            return new Asn1Integer(this, ((Number) value).longValue());
        if (value instanceof byte[])
            return new Asn1Integer(this, new BigInteger((byte[]) value));
        // An INTEGER value of another tag takes this type's tag, e.g. for an IMPLICIT [0] INTEGER field.
        if (value instanceof Asn1Integer && !matchesTag(((Asn1Integer) value).getTagValue().getTag()))
            return new Asn1Integer(this, ((Asn1Integer) value).bigIntegerValue());
        return super.fromObject(value);
    }

    @Override
    Asn1Value fromPrimitiveBytes(byte[] content)
    {
        if (content == null)
            throw new IllegalArgumentException("The content parameter is null.");
        // Empty content is rejected, because INTEGER content needs at least one byte.
        if (content.length == 0)
            throw new Asn1Exception("Empty content for Integer.");
        return new Asn1Integer(this, content);
    }

    @Override
    public String toString()
    {
        return super.toString() + "INTEGER";
    }
}
