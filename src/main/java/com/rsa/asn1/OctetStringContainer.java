/*
 * Holds the octets of an OCTET STRING. Decoding keeps them in place for a primitive element or
 * joins the segments of a constructed one into a new array, and encoding returns a copy of the
 * held range.
 */
package com.rsa.asn1;

/** An OCTET STRING field; data, dataOffset and dataLen are its octets. */
public class OctetStringContainer extends ASN1Container
{
    public OctetStringContainer(int special)
    {
        super(special, false, 0);
    }

    public OctetStringContainer(int special, boolean dataPresent, int tag, byte[] data, int offset, int len)
    {
        super(special, dataPresent, tag);
        if (dataPresent)
        {
            setData(data, offset, len);
        }
    }

    int universalTag()
    {
        return 0x04;
    }

    boolean stringType()
    {
        return true;
    }

    void decodeValue(byte[] ber, Tlv t) throws ASN_Exception
    {
        if (t.constructed())
        {
            // A constructed string arrives in segments, so its octets are joined into a fresh
            // array that data then refers to instead of the input buffer.
            byte[] joined = Tlv.joinSegments(ber, t, false);
            setData(joined, 0, joined.length);
        }
        else
        {
            setData(ber, t.contentStart, t.contentEnd - t.contentStart);
        }
    }

    byte[] encodeValue()
    {
        byte[] contents = new byte[dataLen];
        if (dataLen > 0)
        {
            System.arraycopy(data, dataOffset, contents, 0, dataLen);
        }
        return contents;
    }

    ASN1Container copy()
    {
        return new OctetStringContainer(special);
    }
}
