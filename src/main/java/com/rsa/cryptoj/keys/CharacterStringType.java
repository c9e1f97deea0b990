/*
 * Defines the character string types as shared constants, each pairing a universal tag with the
 * charset that converts between text and content bytes, and a keyword shown by toString. Values
 * built from a String, a byte array or decoded content all become UniversalStringValue bound to
 * the type, so the charset travels with every value. Tagged variants come from copyWithTags, which
 * keeps the universal tag, the charset and the keyword and changes only the tags and the name.
 */
package com.rsa.cryptoj.keys;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character string types; their values are UniversalStringValue, whose text is encoded with
 * the type's charset.
 */
public final class CharacterStringType extends DerPrimitive
{
    public static final CharacterStringType UTF8 = new CharacterStringType(12, StandardCharsets.UTF_8, "UTF8String");
    /**
     * The same instance as UTF8, so an identity comparison matches either name.
     */
    public static final CharacterStringType UTF8_STRING = UTF8;
    public static final CharacterStringType NUMERIC = new CharacterStringType(18, StandardCharsets.US_ASCII, "NumericString");
    public static final CharacterStringType PRINTABLE = new CharacterStringType(19, StandardCharsets.US_ASCII, "PrintableString");
    public static final CharacterStringType TELETEX = new CharacterStringType(20, StandardCharsets.ISO_8859_1, "TeletexString");
    public static final CharacterStringType VIDEOTEX = new CharacterStringType(21, StandardCharsets.ISO_8859_1, "VideotexString");
    public static final CharacterStringType IA5 = new CharacterStringType(22, StandardCharsets.US_ASCII, "IA5String");
    public static final CharacterStringType GRAPHIC = new CharacterStringType(25, StandardCharsets.ISO_8859_1, "GraphicString");
    public static final CharacterStringType VISIBLE = new CharacterStringType(26, StandardCharsets.US_ASCII, "VisibleString");
    public static final CharacterStringType GENERAL = new CharacterStringType(27, StandardCharsets.ISO_8859_1, "GeneralString");
    /**
     * StandardCharsets has no UTF-32 constant, so the charset is looked up by name when the class
     * initializes.
     */
    public static final CharacterStringType UNIVERSAL = new CharacterStringType(28, Charset.forName("UTF-32BE"), "UniversalString");
    public static final CharacterStringType BMP = new CharacterStringType(30, StandardCharsets.UTF_16BE, "BMPString");

    final Charset charset;

    private final String keyword;

    private CharacterStringType(int universalTag, Charset charset, String keyword)
    {
        // A base constant uses its universal tag as its implicit tag too, with an explicit tag of
        // -1 and no name.
        this(-1, universalTag, universalTag, charset, keyword, null);
    }

    private CharacterStringType(int explicitTag, int implicitTag, int universalTag, Charset charset, String keyword, String name)
    {
        super(explicitTag, implicitTag, universalTag, name);
        this.charset = charset;
        this.keyword = keyword;
    }

    @Override
    AsnType copyWithTags(int explicitTag, int implicitTag, String name)
    {
        // Carries over getUniversalTag(), so a tagged copy of, for example, IA5 still decodes with
        // US-ASCII and prints "IA5String".
        return new CharacterStringType(explicitTag, implicitTag, getUniversalTag(), charset, keyword, name);
    }

    @Override
    Asn1Value fromObject(Object value)
    {
        // A String and a byte array both give a UniversalStringValue, and any other object falls
        // through to the superclass.
        if (value instanceof String)
            return new UniversalStringValue(this, (String) value);
        if (value instanceof byte[])
            return new UniversalStringValue(this, (byte[]) value);
        return super.fromObject(value);
    }

    @Override
    Asn1Value fromPrimitiveBytes(byte[] content)
    {
        // A null is rejected here, while an empty array is accepted and gives an empty value.
        if (content == null)
            throw new IllegalArgumentException("The content parameter is null.");
        return new UniversalStringValue(this, content);
    }

    @Override
    public String toString()
    {
        // The keyword is appended to the superclass text, so the UTF8 constant's string ends with
        // "UTF8String".
        return super.toString() + keyword;
    }
}
