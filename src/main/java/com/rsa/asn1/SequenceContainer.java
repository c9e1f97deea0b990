package com.rsa.asn1;

/** Opens a SEQUENCE in a template; the fields up to its EndContainer are its components. */
public class SequenceContainer extends ASN1Container
{
    public SequenceContainer(int special)
    {
        // Marked present from the start, unlike the field containers' one-argument constructors.
        super(special, true, 0);
    }

    public SequenceContainer(int special, boolean dataPresent, int tag)
    {
        super(special, dataPresent, tag);
    }

    boolean opensGroup()
    {
        return true;
    }

    int universalTag()
    {
        return 0x30;
    }

    void decodeValue(byte[] ber, Tlv t)
    {
        // Keeps the whole element, identifier and length included.
        setData(ber, t.start, t.end - t.start);
    }

    byte[] encodeValue()
    {
        // Gives no contents of its own.
        return new byte[0];
    }

    ASN1Container copy()
    {
        return new SequenceContainer(special, dataPresent, tag);
    }
}
