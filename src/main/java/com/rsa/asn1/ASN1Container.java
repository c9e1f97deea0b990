package com.rsa.asn1;

/**
 * One entry of a container template that ASN1.berDecode fills and ASN1.derEncode writes. The
 * template is a flat array: a SequenceContainer or ChoiceContainer opens a group that the next
 * unmatched EndContainer closes.
 * <p>
 * The special value describes the field: the low byte is the context tag number, 0x800000 marks a
 * context-specific tag (implicit; with 0x200000 as well it is explicit), 0x10000 marks the field
 * OPTIONAL and 0x20000 marks it DEFAULT, so that it may be absent. Encoded and Of containers take
 * the identifier octet of their element type from bits 8 to 15 (0x30 SEQUENCE, 0x31 SET, 0x05
 * NULL, 0xFF any type).
 * <p>
 * After decoding, data, dataOffset and dataLen give the contents octets of the field (for a BIT
 * STRING the octets after the unused-bits octet, for an EncodedContainer the whole encoding) and
 * dataPresent tells whether the field was there. For encoding, they hold the value to write.
 */
public abstract class ASN1Container
{
    /**
     * Example: 0x810002 is an implicit context tag [2] that is also OPTIONAL.
     */
    static final int OPTIONAL = 0x10000;
    static final int DEFAULT = 0x20000;
    static final int EXPLICIT = 0x200000;
    static final int CONTEXT = 0x800000;

    final int special;
    /** The identifier octet written for a field that has no value (5 writes an ASN.1 NULL). */
    final int tag;

    public byte[] data;
    public int dataOffset;
    public int dataLen;
    public boolean dataPresent;

    protected ASN1Container(int special, boolean dataPresent, int tag)
    {
        this.special = special;
        this.dataPresent = dataPresent;
        this.tag = tag;
    }

    /**
     * Sets the value to encode. The data is copied when copyData is true; a call with lastData
     * false leaves the value open, so that the next call appends to it.
     */
    public void addData(byte[] data, int offset, int len, boolean copyData, boolean lastData)
        throws ASN_Exception
    {
        // A zero length is accepted with any data, including null.
        if (len < 0 || (len > 0 && (data == null || offset < 0 || offset + len > data.length)))
        {
            throw new ASN_Exception("Invalid data for the ASN.1 value.");
        }
        // After a call with lastData false, the next call appends into a new array, so neither
        // caller array changes; 3 bytes then 2 give 5. An open value that is still empty is simply
        // replaced.
        if (open && this.dataLen > 0)
        {
            byte[] joined = new byte[this.dataLen + len];
            System.arraycopy(this.data, this.dataOffset, joined, 0, this.dataLen);
            if (len > 0)
            {
                System.arraycopy(data, offset, joined, this.dataLen, len);
            }
            setData(joined, 0, joined.length);
        }
        else if (copyData && len > 0)
        {
            byte[] copy = new byte[len];
            System.arraycopy(data, offset, copy, 0, len);
            setData(copy, 0, len);
        }
        else
        {
            // Without copying, the container refers to the caller's array, so later changes to it
            // change the value written.
            setData(data, offset, len);
        }
        open = !lastData;
    }

    private boolean open;

    void setData(byte[] data, int offset, int len)
    {
        this.data = data;
        this.dataOffset = offset;
        this.dataLen = len;
        // Marks the field present even for zero length.
        this.dataPresent = true;
    }

    void clear()
    {
        data = null;
        dataOffset = 0;
        dataLen = 0;
        dataPresent = false;
        // Also ends any open addData sequence.
        open = false;
    }

    boolean isOptional()
    {
        // DEFAULT is handled like OPTIONAL: it may be absent when decoding and is skipped when it
        // has no value.
        return (special & (OPTIONAL | DEFAULT)) != 0;
    }

    boolean isExplicit()
    {
        // EXPLICIT without CONTEXT has no effect.
        return (special & (CONTEXT | EXPLICIT)) == (CONTEXT | EXPLICIT);
    }

    /** True for the containers that open a group closed by an EndContainer. */
    boolean opensGroup()
    {
        return false;
    }

    /** The identifier octet of the field's own type, before any context tag. */
    abstract int universalTag();

    /** The identifier octet the field is written with. */
    int outerTag()
    {
        if ((special & CONTEXT) == 0)
        {
            return universalTag();
        }
        // Only the low five bits are used, so tag numbers 0 to 30 fit the single identifier octet.
        int number = special & 0x1F;
        if (isExplicit())
        {
            // An explicit tag is always constructed: [3] gives 0xA3.
            return 0xA0 | number;
        }
        // An implicit tag keeps the constructed bit of the type: [1] on a SEQUENCE gives 0xA1, and
        // on an OCTET STRING gives 0x81.
        return 0x80 | (universalTag() & 0x20) | number;
    }

    /** Whether an element with this identifier octet is this field. */
    boolean matches(int identifier)
    {
        int expected = outerTag();
        if (identifier == expected)
        {
            return true;
        }
        // BER may split a string type into a constructed encoding
        return stringType() && !isExplicit() && identifier == (expected | 0x20);
    }

    boolean stringType()
    {
        return false;
    }

    /** Fills the value from the element t, whose tagging has already been removed. */
    abstract void decodeValue(byte[] ber, Tlv t) throws ASN_Exception;

    /** The contents octets to write. */
    abstract byte[] encodeValue() throws ASN_Exception;

    /** A new container with the same template settings and no value. */
    abstract ASN1Container copy();
}
