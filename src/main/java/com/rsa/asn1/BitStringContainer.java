package com.rsa.asn1;

/**
 * A BIT STRING field; data, dataOffset and dataLen are the octets that hold the bits (after the
 * unused-bits octet). For encoding, bitCount gives how many of those bits count (all of them when
 * not given), and a named-bit list drops its trailing zero bits as DER asks.
 */
public class BitStringContainer extends ASN1Container
{
    /**
     * -1 means every bit of the data octets counts.
     */
    private int bitCount = -1;
    private boolean namedBits;
    /** The number of unused bits in the last octet, as decoded. */
    public int unusedBits;

    public BitStringContainer(int special)
    {
        super(special, false, 0);
    }

    public BitStringContainer(int special, boolean dataPresent, int tag, byte[] data, int offset, int len)
    {
        super(special, dataPresent, tag);
        if (dataPresent)
        {
            setData(data, offset, len);
        }
    }

    public BitStringContainer(int special, boolean dataPresent, int tag, byte[] data, int offset, int len, int bitCount, boolean namedBits)
    {
        this(special, dataPresent, tag, data, offset, len);
        this.bitCount = bitCount;
        this.namedBits = namedBits;
    }

    /** A field with no bits yet, of len octets of which bitCount bits count. */
    public BitStringContainer(int special, boolean dataPresent, int tag, int len, int bitCount, boolean namedBits)
    {
        this(special, dataPresent, tag, new byte[len], 0, len, bitCount, namedBits);
    }

    int universalTag()
    {
        return 0x03;
    }

    boolean stringType()
    {
        return true;
    }

    void decodeValue(byte[] ber, Tlv t) throws ASN_Exception
    {
        if (t.constructed())
        {
            // The joined contents begin with the unused-bits octet, which is kept out of the data.
            byte[] joined = Tlv.joinSegments(ber, t, true);
            setData(joined, 1, joined.length - 1);
            unusedBits = joined[0];
        }
        else
        {
            // A primitive BIT STRING needs at least the unused-bits octet.
            if (t.contentEnd == t.contentStart)
            {
                throw new ASN_Exception("Empty BIT STRING encoding.");
            }
            // The data points into ber and is not copied.
            setData(ber, t.contentStart + 1, t.contentEnd - t.contentStart - 1);
            unusedBits = ber[t.contentStart] & 0xFF;
        }
        // Unused bits range from 0 to 7, and an empty BIT STRING must have 0.
        if (unusedBits > 7 || (dataLen == 0 && unusedBits != 0))
        {
            throw new ASN_Exception("Invalid unused bits in a BIT STRING.");
        }
    }

    byte[] encodeValue() throws ASN_Exception
    {
        // Example: 2 octets with bitCount 10 give 2 octets and 6 unused bits.
        int bits = bitCount < 0 ? dataLen * 8 : bitCount;
        if (bits > dataLen * 8)
        {
            throw new ASN_Exception("BIT STRING bit count exceeds its data.");
        }
        if (namedBits)
        {
            // Bits count from the most significant bit of the first octet. Data 80 00 with 16 bits
            // leaves 1 bit, written as 03 02 07 80.
            while (bits > 0 && (data[dataOffset + (bits - 1) / 8] & (0x80 >>> ((bits - 1) % 8))) == 0)
            {
                bits--;
            }
        }
        int octets = (bits + 7) / 8;
        byte[] contents = new byte[octets + 1];
        contents[0] = (byte) (octets * 8 - bits);
        if (octets > 0)
        {
            System.arraycopy(data, dataOffset, contents, 1, octets);
            // unused bits are zero in DER
            contents[octets] &= (byte) (0xFF << contents[0]);
        }
        return contents;
    }

    ASN1Container copy()
    {
        // The copy keeps bitCount and namedBits but has no value and no unusedBits.
        BitStringContainer c = new BitStringContainer(special);
        c.bitCount = bitCount;
        c.namedBits = namedBits;
        return c;
    }
}
