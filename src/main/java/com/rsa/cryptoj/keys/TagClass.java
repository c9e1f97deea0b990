/*
 * The ASN.1 UTCTime primitive type, universal tag number 23. Values come either from a Date or
 * String (fromObject) or from the raw content bytes (fromPrimitiveBytes), and each becomes a
 * UTCTime bound to this type. copyWithTags gives re-tagged variants.
 */
package com.rsa.cryptoj.keys;

import java.util.Date;

/**
 * The UTCTime type: its values are UTCTime.
 */
public final class TagClass extends PrimitiveType
{
    public static final TagClass INSTANCE = new TagClass();

    /**
     * An alias of INSTANCE, the same object, not a second type.
     */
    public static final TagClass UNIVERSAL = INSTANCE;

    private TagClass()
    {
        // An explicit tag of -1 and an implicit tag of 23, the same as the fixed type tag passed
        // to super.
        this(-1, 23, null);
    }

    private TagClass(int explicitTag, int implicitTag, String name)
    {
        super(explicitTag, implicitTag, 23, name);
    }

    @Override
    AsnType copyWithTags(int explicitTag, int implicitTag, String name)
    {
        // Only the tags and name vary; the underlying type number stays 23 through the private
        // constructor.
        return new TagClass(explicitTag, implicitTag, name);
    }

    @Override
    Asn1Value fromObject(Object value)
    {
        if (value instanceof Date)
            return new UTCTime(this, (Date) value);
        if (value instanceof String)
            return new UTCTime(this, (String) value);
        // Anything other than a Date or a String is left to the PrimitiveType handling.
        return super.fromObject(value);
    }

    @Override
    Asn1Value fromPrimitiveBytes(byte[] content)
    {
        if (content == null)
            throw new IllegalArgumentException("content parameter is null.");
        return new UTCTime(this, content);
    }

    @Override
    public String toString()
    {
        return super.toString() + "UTCTime";
    }
}
