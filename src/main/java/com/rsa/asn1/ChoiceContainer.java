package com.rsa.asn1;

/**
 * Opens a CHOICE in a template: each field (or group) up to its EndContainer is one alternative.
 * Decoding fills the alternative whose tag comes next and marks the others absent; encoding
 * writes the first alternative that has a value. A choice given a tag and no alternative with a
 * value writes that tag with empty contents (tag 5: the NULL alternative).
 */
public class ChoiceContainer extends ASN1Container
{
    public ChoiceContainer(int special)
    {
        super(special, false, 0);
    }

    public ChoiceContainer(int special, int tag)
    {
        super(special, false, tag);
    }

    boolean opensGroup()
    {
        return true;
    }

    /**
     * -1: a choice has no universal tag of its own.
     */
    int universalTag()
    {
        return -1;
    }

    /**
     * Keeps the whole chosen element, identifier and length included, not only its contents.
     */
    void decodeValue(byte[] ber, Tlv t)
    {
        setData(ber, t.start, t.end - t.start);
    }

    byte[] encodeValue()
    {
        return new byte[0];
    }

    ASN1Container copy()
    {
        return new ChoiceContainer(special, tag);
    }
}
