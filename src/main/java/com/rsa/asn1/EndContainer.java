package com.rsa.asn1;

/** Closes the most recently opened SequenceContainer or ChoiceContainer of a template. */
public class EndContainer extends ASN1Container
{
    public EndContainer()
    {
        super(0, true, 0);
    }

    int universalTag()
    {
        return -1;
    }

    boolean matches(int identifier)
    {
        return false;
    }

    void decodeValue(byte[] ber, Tlv t)
    {
    }

    byte[] encodeValue()
    {
        return new byte[0];
    }

    ASN1Container copy()
    {
        // Returned as is: it holds no state, so every copy shares one marker.
        return this;
    }
}
