package com.rsa.cryptoj.keys;

import java.io.IOException;

/**
 * Primitive type whose BER encoding may also come constructed, as a series of segments under the
 * universal tag (BIT STRING, OCTET STRING and the character strings). The segments are joined
 * before the value is built from the content bytes.
 */
abstract class DerPrimitive extends PrimitiveType
{
    DerPrimitive(int explicitTag, int implicitTag, int universalTag, String name)
    {
        super(explicitTag, implicitTag, universalTag, name);
    }

    @Override
    Asn1Value decodeContent(BerInputStream in) throws IOException
    {
        PrimitiveOutput out = createOutput(in);
        readContent(getImplicitTag(), out, in);
        return fromPrimitiveBytes(out.toByteArray());
    }

    /**
     * Reads the content of the current value, following the segments of a constructed encoding.
     */
    void readContent(int ident, PrimitiveOutput out, BerInputStream in) throws IOException
    {
        // The outer value must carry the implicit tag. Segments inside a constructed encoding must
        // carry the universal tag.
        if (in.getIdentifier() != ident)
            throw new Asn1Exception("Invalid implicit tag encountered.");
        if (in.isConstructed())
        {
            // Recursion handles nested constructed segments. Their contents are appended in
            // encoding order.
            while (in.nextValue())
                readContent(getUniversalTag(), out, in);
        }
        else
        {
            byte[] content = in.readContents();
            out.write(content, 0, content.length);
        }
    }

    PrimitiveOutput createOutput(BerInputStream in)
    {
        // A length of -1 gives an unsized output. Otherwise the stated content length is passed on
        // as the size.
        if (in.getContentLength() == -1L)
            return new PrimitiveOutput(false);
        return new PrimitiveOutput(false, (int) in.getContentLength());
    }
}
