package com.rsa.asn1;

/**
 * An INTEGER field. After decoding, data, dataOffset and dataLen are its two's-complement contents
 * octets. For encoding the value is given as an int or as big-endian octets; octets marked
 * unsigned are read as a magnitude and get a leading zero octet where the top bit is set.
 */
public class IntegerContainer extends ASN1Container
{
    private boolean unsigned;

    public IntegerContainer(int special)
    {
        super(special, false, 0);
    }

    public IntegerContainer(int special, boolean dataPresent, int tag, int value)
    {
        super(special, dataPresent, tag);
        if (dataPresent)
        {
            // Big-endian octets: 300 becomes 00 00 01 2C, which encodeValue trims to 01 2C.
            byte[] octets = new byte[4];
            for (int i = 0; i < 4; i++)
            {
                octets[i] = (byte) (value >>> (24 - 8 * i));
            }
            setData(octets, 0, 4);
        }
    }

    public IntegerContainer(int special, boolean dataPresent, int tag, byte[] data, int offset, int len, boolean unsigned)
    {
        super(special, dataPresent, tag);
        this.unsigned = unsigned;
        if (dataPresent)
        {
            setData(data, offset, len);
        }
    }

    /** The decoded value as an int; fails when the field is absent or its value does not fit. */
    public int getValueAsInt() throws ASN_Exception
    {
        if (!dataPresent || dataLen == 0)
        {
            throw new ASN_Exception("INTEGER has no value.");
        }
        int start = dataOffset;
        int end = dataOffset + dataLen;
        // drop sign-extension octets
        while (end - start > 1 && ((data[start] == 0 && data[start + 1] >= 0) || (data[start] == -1 && data[start + 1] < 0)))
        {
            start++;
        }
        // More than four octets left means over 32 bits. For example, 00 80 00 00 00 (2^31) keeps
        // all five.
        if (end - start > 4)
        {
            throw new ASN_Exception("INTEGER value is too big for an int.");
        }
        // Starting from the signed first octet carries the sign: FF 7F gives -129.
        int value = data[start];
        for (int i = start + 1; i < end; i++)
        {
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }

    int universalTag()
    {
        return 0x02;
    }

    void decodeValue(byte[] ber, Tlv t) throws ASN_Exception
    {
        // An INTEGER needs at least one contents octet and primitive form.
        if (t.constructed() || t.contentEnd == t.contentStart)
        {
            throw new ASN_Exception("Invalid INTEGER encoding.");
        }
        setData(ber, t.contentStart, t.contentEnd - t.contentStart);
    }

    byte[] encodeValue()
    {
        int start = dataOffset;
        int end = dataOffset + dataLen;
        if (unsigned)
        {
            // Leading zeros are dropped but one octet always stays. A top bit left set gets a zero
            // in front: 00 00 FF gives 00 FF.
            while (end - start > 1 && data[start] == 0)
            {
                start++;
            }
            // Only an empty value reaches here; it encodes as the single octet 00.
            if (end == start)
            {
                return new byte[] { 0 };
            }
            if (data[start] < 0)
            {
                byte[] contents = new byte[end - start + 1];
                System.arraycopy(data, start, contents, 1, end - start);
                return contents;
            }
        }
        else
        {
            if (end == start)
            {
                return new byte[] { 0 };
            }
            // Minimal two's complement: 00 00 01 2C gives 01 2C, and FF FF FF 80 gives 80.
            while (end - start > 1 && ((data[start] == 0 && data[start + 1] >= 0) || (data[start] == -1 && data[start + 1] < 0)))
            {
                start++;
            }
        }
        byte[] contents = new byte[end - start];
        System.arraycopy(data, start, contents, 0, end - start);
        return contents;
    }

    ASN1Container copy()
    {
        IntegerContainer c = new IntegerContainer(special);
        // The copy keeps the unsigned flag but not the value.
        c.unsigned = unsigned;
        return c;
    }
}
