/*
 * Converts RELATIVE-OID values, universal tag 13, between Java objects and content bytes: a
 * String, int[] or long[] of arcs becomes an ObjectIdentifier2, and decoded content is normalized
 * before wrapping.
 */
package com.rsa.cryptoj.keys;

/**
 * The RELATIVE-OID type: its values are ObjectIdentifier2 holding the arcs as they are.
 */
public final class RelativeOidType extends PrimitiveType
{
    public static final RelativeOidType INSTANCE = new RelativeOidType();

    private RelativeOidType()
    {
        this(-1, 13, null);
    }

    private RelativeOidType(int explicitTag, int implicitTag, String name)
    {
        super(explicitTag, implicitTag, 13, name);
    }

    @Override
    AsnType copyWithTags(int explicitTag, int implicitTag, String name)
    {
        return new RelativeOidType(explicitTag, implicitTag, name);
    }

    @Override
    Asn1Value fromObject(Object value)
    {
        if (value instanceof String)
            return new ObjectIdentifier2(this, (String) value);
        if (value instanceof int[])
            return new ObjectIdentifier2(this, (int[]) value);
        if (value instanceof long[])
            return new ObjectIdentifier2(this, (long[]) value);
        // Any other kind of object is handed to the superclass's fromObject.
        return super.fromObject(value);
    }

    @Override
    Asn1Value fromPrimitiveBytes(byte[] content)
    {
        if (content == null)
            throw new IllegalArgumentException("content parameter is null.");
        // Unlike OCTET STRING, empty content is an error here, since a RELATIVE-OID has at least
        // one arc.
        if (content.length <= 0)
            throw new Asn1Exception("Empty content for Relative-OID.");
        // normalizeContent runs over the whole array, from offset 0 to its length.
        return new ObjectIdentifier2(this, ObjectIdentifier2.normalizeContent(content, 0, content.length));
    }

    @Override
    public String toString()
    {
        return super.toString() + "RELATIVE-OID";
    }
}
