package com.rsa.cryptoj.keys;

import java.util.Date;

/**
 * The GeneralizedTime type: its values are GeneralizedTime.
 */
public final class Asn1TagClass extends PrimitiveType
{
    public static final Asn1TagClass INSTANCE = new Asn1TagClass();

    /**
     * The same object as INSTANCE.
     */
    public static final Asn1TagClass UNIVERSAL = INSTANCE;

    private Asn1TagClass()
    {
        // -1 means no explicit tag; 24 is the universal tag number of GeneralizedTime.
        this(-1, 24, null);
    }

    private Asn1TagClass(int explicitTag, int implicitTag, String name)
    {
        super(explicitTag, implicitTag, 24, name);
    }

    @Override
    AsnType copyWithTags(int explicitTag, int implicitTag, String name)
    {
        return new Asn1TagClass(explicitTag, implicitTag, name);
    }

    @Override
    Asn1Value fromObject(Object value)
    {
        // Dates and ASCII strings become GeneralizedTime; anything else goes to the superclass.
        if (value instanceof Date)
            return new GeneralizedTime(this, (Date) value);
        if (value instanceof String)
            return new GeneralizedTime(this, ((String) value).getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        return super.fromObject(value);
    }

    @Override
    Asn1Value fromPrimitiveBytes(byte[] content)
    {
        // The content is not checked for time syntax here.
        if (content == null)
            throw new IllegalArgumentException("content parameter is null.");
        return new GeneralizedTime(this, content);
    }

    @Override
    public String toString()
    {
        return super.toString() + "GeneralizedTime";
    }
}
