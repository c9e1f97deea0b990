package com.rsa.asn1;

/**
 * A field kept as its whole encoding (identifier, length and contents): after decoding, data,
 * dataOffset and dataLen span the element; for encoding they hold an element that is written as
 * it is. Bits 8 to 15 of special name the identifier octet the element must have (0xFF: any).
 */
public class EncodedContainer extends ASN1Container
{
    public EncodedContainer(int special)
    {
        super(special, false, 0);
    }

    public EncodedContainer(int special, boolean dataPresent, int tag, byte[] data, int offset, int len)
    {
        super(special, dataPresent, tag);
        if (dataPresent)
        {
            setData(data, offset, len);
        }
    }

    int universalTag()
    {
        return (special >> 8) & 0xFF;
    }

    boolean matches(int identifier)
    {
        // A universal field with tag byte 0xFF takes any element. A context-tagged one still goes
        // by its tag.
        if ((special & CONTEXT) == 0 && universalTag() == 0xFF)
        {
            return true;
        }
        return super.matches(identifier);
    }

    void decodeValue(byte[] ber, Tlv t)
    {
        setData(ber, t.start, t.end - t.start);
    }

    byte[] encodeValue()
    {
        byte[] element = new byte[dataLen];
        System.arraycopy(data, dataOffset, element, 0, dataLen);
        return element;
    }

    ASN1Container copy()
    {
        // The copy keeps only special; a stored element is not carried over.
        return new EncodedContainer(special);
    }
}
