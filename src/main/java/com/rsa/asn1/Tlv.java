package com.rsa.asn1;

import java.io.ByteArrayOutputStream;

/**
 * One BER element located in a buffer: identifier octet, where its contents start and end, and
 * where the element ends. Indefinite lengths are followed to their end-of-contents octets.
 */
final class Tlv
{
    /** The first identifier octet. */
    final int id;
    final int start;
    final int contentStart;
    final int contentEnd;
    final int end;

    private Tlv(int id, int start, int contentStart, int contentEnd, int end)
    {
        this.id = id;
        this.start = start;
        this.contentStart = contentStart;
        this.contentEnd = contentEnd;
        this.end = end;
    }

    boolean constructed()
    {
        return (id & 0x20) != 0;
    }

    /** True when the octets at pos are an end-of-contents marker or there are none left. */
    static boolean atEnd(byte[] ber, int pos, int limit)
    {
        // Two zero octets are the end-of-contents marker of an indefinite length.
        return pos >= limit || (pos + 1 < limit && ber[pos] == 0 && ber[pos + 1] == 0);
    }

    static Tlv read(byte[] ber, int pos, int limit) throws ASN_Exception
    {
        // Rejects a null buffer, an out-of-range position or limit, and an empty range.
        if (ber == null || pos < 0 || limit > ber.length || pos >= limit)
        {
            throw new ASN_Exception("Unexpected end of BER data.");
        }
        int p = pos;
        int id = ber[p++] & 0xFF;
        // Low five bits all ones: the tag number continues in following octets.
        if ((id & 0x1F) == 0x1F)
        {
            // high tag number: base-128 octets follow
            while (true)
            {
                if (p >= limit)
                {
                    throw new ASN_Exception("Unexpected end of BER data in a tag.");
                }
                if ((ber[p++] & 0x80) == 0)
                {
                    break;
                }
            }
        }
        if (p >= limit)
        {
            throw new ASN_Exception("Unexpected end of BER data in a length.");
        }
        int first = ber[p++] & 0xFF;
        // 0x80 is the indefinite form, allowed only on constructed elements.
        if (first == 0x80)
        {
            if ((id & 0x20) == 0)
            {
                throw new ASN_Exception("Indefinite length on a primitive BER element.");
            }
            int q = p;
            // Each nested element is skipped whole, so zero octets inside its contents are not
            // taken for the marker. contentEnd stops before the marker, and end includes it.
            while (!(q + 1 < limit && ber[q] == 0 && ber[q + 1] == 0))
            {
                if (q >= limit)
                {
                    throw new ASN_Exception("Missing end of contents in BER data.");
                }
                q = read(ber, q, limit).end;
            }
            return new Tlv(id, pos, p, q, q + 2);
        }
        int len;
        if (first < 0x80)
        {
            len = first;
        }
        else
        {
            int count = first & 0x7F;
            // At most four length octets fit an int. For example, 82 01 00 gives 256.
            if (count > 4 || p + count > limit)
            {
                throw new ASN_Exception("Invalid BER length.");
            }
            len = 0;
            for (int i = 0; i < count; i++)
            {
                len = (len << 8) | (ber[p++] & 0xFF);
            }
            // A four-octet length with the top bit set turns negative in an int and is rejected.
            if (len < 0)
            {
                throw new ASN_Exception("Invalid BER length.");
            }
        }
        // Compares against limit - p so p + len cannot overflow.
        if (len > limit - p)
        {
            throw new ASN_Exception("BER length runs past the end of the data.");
        }
        return new Tlv(id, pos, p, p + len, p + len);
    }

    /**
     * The contents of a string element, joining the segments of a constructed (BER) encoding. For
     * a BIT STRING the unused-bits octet of each segment is dropped and that of the last segment
     * is returned in front of the joined bits.
     */
    static byte[] joinSegments(byte[] ber, Tlv t, boolean bitString) throws ASN_Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Array so the recursive collect can hand back the last unused-bits count.
        int[] unused = { 0 };
        collect(ber, t, bitString, out, unused);
        byte[] joined = out.toByteArray();
        if (!bitString)
        {
            return joined;
        }
        byte[] withUnused = new byte[joined.length + 1];
        withUnused[0] = (byte) unused[0];
        System.arraycopy(joined, 0, withUnused, 1, joined.length);
        return withUnused;
    }

    private static void collect(byte[] ber, Tlv t, boolean bitString, ByteArrayOutputStream out, int[] unused)
        throws ASN_Exception
    {
        if (!t.constructed())
        {
            int from = t.contentStart;
            if (bitString)
            {
                if (t.contentEnd == from)
                {
                    throw new ASN_Exception("Empty BIT STRING segment.");
                }
                // Each segment overwrites the count, so only the last segment's value is kept.
                unused[0] = ber[from++] & 0xFF;
            }
            out.write(ber, from, t.contentEnd - from);
            return;
        }
        int p = t.contentStart;
        while (p < t.contentEnd)
        {
            Tlv segment = read(ber, p, t.contentEnd);
            collect(ber, segment, bitString, out, unused);
            p = segment.end;
        }
    }

    /** Writes identifier, DER length and contents. */
    static void write(ByteArrayOutputStream out, int id, byte[] contents, int offset, int len)
    {
        // Writes a single identifier octet only.
        out.write(id);
        if (len < 0x80)
        {
            out.write(len);
        }
        else
        {
            // Number of length octets: 300 needs two, written 82 01 2C.
            int count = len > 0xFFFFFF ? 4 : len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
            out.write(0x80 | count);
            for (int i = count - 1; i >= 0; i--)
            {
                out.write(len >>> (8 * i));
            }
        }
        out.write(contents, offset, len);
    }
}
