package com.rsa.asn1;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * An OBJECT IDENTIFIER field named by the library's algorithm name. The type picks the family of
 * names (see AlgorithmID); after decoding, transformation is the name of the decoded identifier in
 * that family, or null when the identifier has no name there. For encoding, transformation is the
 * name to write; a dotted string is written as it is.
 */
public class OIDContainer extends ASN1Container
{
    /**
     * Passed to every AlgorithmID lookup and carried into copies.
     */
    private final int type;
    public String transformation;

    public OIDContainer(int special)
    {
        this(special, 0);
    }

    public OIDContainer(int special, int type)
    {
        super(special, false, 0);
        this.type = type;
    }

    public OIDContainer(int special, boolean dataPresent, int tag, String transformation, int type)
    {
        super(special, dataPresent, tag);
        this.type = type;
        this.transformation = transformation;
    }

    int universalTag()
    {
        return 0x06;
    }

    /**
     * Also drops the name, so a reused container does not keep the previous identifier's name.
     */
    void clear()
    {
        super.clear();
        transformation = null;
    }

    void decodeValue(byte[] ber, Tlv t) throws ASN_Exception
    {
        // Contents must be primitive and non-empty.
        if (t.constructed() || t.contentEnd == t.contentStart)
        {
            throw new ASN_Exception("Invalid OBJECT IDENTIFIER encoding.");
        }
        setData(ber, t.contentStart, t.contentEnd - t.contentStart);
        transformation = AlgorithmID.nameOf(toDotted(ber, t.contentStart, dataLen), type);
    }

    byte[] encodeValue() throws ASN_Exception
    {
        if (transformation == null)
        {
            throw new ASN_Exception("No algorithm given for an OBJECT IDENTIFIER.");
        }
        String dotted = AlgorithmID.oidOf(transformation, type);
        if (dotted == null)
        {
            throw new ASN_Exception("No OID for " + transformation);
        }
        return toContents(dotted);
    }

    /**
     * Copies special and type only, so the copy has no name.
     */
    ASN1Container copy()
    {
        return new OIDContainer(special, type);
    }

    /**
     * Each octet adds its low 7 bits, and a set top bit means more octets follow. The first
     * subidentifier packs two arcs: 0x2A (42) gives 1.2, while 0x81 0x00 (128, which is at least
     * 80) gives 2.48.
     */
    static String toDotted(byte[] b, int offset, int len) throws ASN_Exception
    {
        StringBuilder out = new StringBuilder();
        BigInteger value = BigInteger.ZERO;
        boolean first = true;
        for (int i = offset; i < offset + len; i++)
        {
            value = value.shiftLeft(7).or(BigInteger.valueOf(b[i] & 0x7F));
            if ((b[i] & 0x80) != 0)
            {
                // A continuation bit on the last octet leaves a subidentifier unfinished.
                if (i == offset + len - 1)
                {
                    throw new ASN_Exception("Truncated OBJECT IDENTIFIER.");
                }
                continue;
            }
            if (first)
            {
                int arc = value.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : value.intValue() / 40;
                out.append(arc).append('.').append(value.subtract(BigInteger.valueOf(40L * arc)));
                first = false;
            }
            else
            {
                out.append('.').append(value);
            }
            value = BigInteger.ZERO;
        }
        return out.toString();
    }

    static byte[] toContents(String dotted) throws ASN_Exception
    {
        String[] arcs = dotted.split("\\.");
        if (arcs.length < 2)
        {
            throw new ASN_Exception("Invalid OBJECT IDENTIFIER " + dotted);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            BigInteger firstArc = new BigInteger(arcs[0]);
            // For example, "1.2.840" gives 1*40+2 = 42, written as 0x2A, then 840 written as 0x86
            // 0x48.
            writeArc(out, firstArc.multiply(BigInteger.valueOf(40)).add(new BigInteger(arcs[1])));
            for (int i = 2; i < arcs.length; i++)
            {
                writeArc(out, new BigInteger(arcs[i]));
            }
        }
        catch (NumberFormatException e)
        {
            throw new ASN_Exception("Invalid OBJECT IDENTIFIER " + dotted);
        }
        return out.toByteArray();
    }

    private static void writeArc(ByteArrayOutputStream out, BigInteger arc)
    {
        // There is at least one group, so an arc of 0 writes a single 0x00; 840 has 10 bits,
        // giving (10+6)/7 = 2 groups.
        int groups = Math.max(1, (arc.bitLength() + 6) / 7);
        for (int i = groups - 1; i >= 0; i--)
        {
            int bits = arc.shiftRight(7 * i).intValue() & 0x7F;
            // Most significant group first, with the continuation bit set on every group but the
            // last.
            out.write(i > 0 ? bits | 0x80 : bits);
        }
    }
}
