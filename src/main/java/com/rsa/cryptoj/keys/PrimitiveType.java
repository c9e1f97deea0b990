package com.rsa.cryptoj.keys;

import java.io.IOException;

/**
 * Describes a primitive type. These types do not contain other values, so
 * their content is decoded directly from the primitive bytes.
 */
public abstract class PrimitiveType extends AsnType
{
    /**
     * Creates a primitive type.
     *
     * @param flags         the flags for this instance.
     * @param tagNumber     the tag number for this type.
     * @param tagClass      the tag class for this type.
     * @param typeReference the type reference.
     */
    PrimitiveType(int flags, int tagNumber, int tagClass,
        String typeReference)
    {
        super(flags, tagNumber, tagClass, typeReference);
    }

    /**
     * Decodes the value from its primitive contents.
     *
     * @param in  the DER parser to use to extract the value.
     *
     * @return the decoded value.
     *
     * @exception IOException  the exception generated parsing the DER.
     */
    @Override
    Asn1Value decodeContent(BerInputStream in) throws IOException
    {
        // A primitive type must not use the constructed encoding; if it does, this throws instead
        // of reading the contents as a single block.
        if (in.isConstructed()) throw new Asn1Exception("Decoded unexpected constructed flag");
        return fromPrimitiveBytes(in.readContents());
    }
}
