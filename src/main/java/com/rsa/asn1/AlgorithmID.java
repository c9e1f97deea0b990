/*
 * Maps algorithm names to OIDs through one static table whose rows carry a bit mask of families,
 * and builds or parses AlgorithmIdentifier SEQUENCEs through ASN1 templates. A type number selects
 * bit (1 << type) of each row's mask, so a lookup sees only the rows of that family, while type 0
 * sees them all. Decoding first steps into a PrivateKeyInfo or SubjectPublicKeyInfo when asked,
 * then lets OIDContainer turn the OID into a name; encoding goes the other way, adding NULL
 * parameters when requested. Names compare case-insensitively, with PADDING and PAD treated alike.
 */
package com.rsa.asn1;

import java.util.Locale;

/**
 * AlgorithmIdentifier encoding and decoding under the library's algorithm names, and the table of
 * names and object identifiers the containers use. The type number picks the family of names:
 * 2 asymmetric ciphers, 3 private keys (the identifier inside a PrivateKeyInfo),
 * 4 public keys (inside a SubjectPublicKeyInfo), 5 domain parameters and EC field types, 6 key
 * agreement, 7 to 10 and 15 symmetric ciphers and password-based encryption, 11 and 12 digests,
 * 13 mask generation, 14 OAEP label sources, 16 named curves; 0 looks in all of them.
 */
public final class AlgorithmID
{
    private AlgorithmID()
    {
    }

    /**
     * Each constant is a mask of type numbers: KEY covers types 3 and 4, and CIPHER covers types 7
     * to 10 and 15, so every cipher row is found whichever of those types is asked for.
     */
    private static final int ASYM = 1 << 2;
    private static final int KEY = 1 << 3 | 1 << 4;
    private static final int PARAM = 1 << 5;
    private static final int AGREE = 1 << 6;
    private static final int CIPHER = 1 << 7 | 1 << 8 | 1 << 9 | 1 << 10 | 1 << 15;
    private static final int DIGEST = 1 << 11 | 1 << 12;
    private static final int MGF = 1 << 13;
    private static final int PSOURCE = 1 << 14;
    private static final int CURVE = 1 << 16;

    /** Name, dotted OID, families. For one OID the first row gives the decoded name. */
    private static final Object[][] TABLE =
    {
        { "RSA", "1.2.840.113549.1.1.1", ASYM | KEY },
        { "RSA/PKCS1V2OAEPPad", "1.2.840.113549.1.1.7", ASYM },
        { "MGF1", "1.2.840.113549.1.1.8", MGF },
        { "SpecifiedParams", "1.2.840.113549.1.1.9", PSOURCE },
        { "DSA", "1.2.840.10040.4.1", KEY | PARAM },
        { "DH", "1.2.840.113549.1.3.1", KEY | PARAM | AGREE },
        { "X942DH", "1.2.840.10046.2.1", KEY | PARAM | AGREE },
        { "EC", "1.2.840.10045.2.1", KEY | PARAM },
        { "ECDH", "1.3.132.1.12", AGREE },
        { "ECPRIME", "1.2.840.10045.1.1", PARAM },
        { "EC2SET", "1.2.840.10045.1.2", PARAM },
        { "EC2SETGN", "1.2.840.10045.1.2.3.1", PARAM },
        { "EC2SETTP", "1.2.840.10045.1.2.3.2", PARAM },
        { "EC2SETPP", "1.2.840.10045.1.2.3.3", PARAM },
        { "MD2", "1.2.840.113549.2.2", DIGEST },
        { "MD5", "1.2.840.113549.2.5", DIGEST },
        { "SHA1", "1.3.14.3.2.26", DIGEST },
        { "SHA224", "2.16.840.1.101.3.4.2.4", DIGEST },
        { "SHA256", "2.16.840.1.101.3.4.2.1", DIGEST },
        { "SHA384", "2.16.840.1.101.3.4.2.2", DIGEST },
        { "SHA512", "2.16.840.1.101.3.4.2.3", DIGEST },
        { "SHA512-224", "2.16.840.1.101.3.4.2.5", DIGEST },
        { "SHA512-256", "2.16.840.1.101.3.4.2.6", DIGEST },
        { "SHA3-224", "2.16.840.1.101.3.4.2.7", DIGEST },
        { "SHA3-256", "2.16.840.1.101.3.4.2.8", DIGEST },
        { "SHA3-384", "2.16.840.1.101.3.4.2.9", DIGEST },
        { "SHA3-512", "2.16.840.1.101.3.4.2.10", DIGEST },
        { "RIPEMD160", "1.3.36.3.2.1", DIGEST },
        { "DES/ECB/NoPadding", "1.3.14.3.2.6", CIPHER },
        { "DES/CBC/PKCS5Padding", "1.3.14.3.2.7", CIPHER },
        { "DES/OFB/NoPadding", "1.3.14.3.2.8", CIPHER },
        { "DES/CFB/NoPadding", "1.3.14.3.2.9", CIPHER },
        { "DESede/CBC/PKCS5Padding", "1.2.840.113549.3.7", CIPHER },
        { "3DES_EDE/CBC/PKCS5Padding", "1.2.840.113549.3.7", CIPHER },
        { "DES_EDE/CBC/PKCS5Padding", "1.2.840.113549.3.7", CIPHER },
        { "DESX/CBC/PKCS5Padding", "1.2.840.113549.3.6", CIPHER },
        { "RC2/CBC/PKCS5Padding", "1.2.840.113549.3.2", CIPHER },
        { "RC4", "1.2.840.113549.3.4", CIPHER },
        { "RC5/CBC/NoPadding", "1.2.840.113549.3.8", CIPHER },
        { "RC5/CBC/PKCS5Padding", "1.2.840.113549.3.9", CIPHER },
        { "AES128/ECB/NoPadding", "2.16.840.1.101.3.4.1.1", CIPHER },
        { "AES128/ECB/PKCS5Padding", "2.16.840.1.101.3.4.1.1", CIPHER },
        { "AES128/CBC/PKCS5Padding", "2.16.840.1.101.3.4.1.2", CIPHER },
        { "AES128/OFB/NoPadding", "2.16.840.1.101.3.4.1.3", CIPHER },
        { "AES128/CFB/NoPadding", "2.16.840.1.101.3.4.1.4", CIPHER },
        { "AES192/ECB/NoPadding", "2.16.840.1.101.3.4.1.21", CIPHER },
        { "AES192/ECB/PKCS5Padding", "2.16.840.1.101.3.4.1.21", CIPHER },
        { "AES192/CBC/PKCS5Padding", "2.16.840.1.101.3.4.1.22", CIPHER },
        { "AES192/OFB/NoPadding", "2.16.840.1.101.3.4.1.23", CIPHER },
        { "AES192/CFB/NoPadding", "2.16.840.1.101.3.4.1.24", CIPHER },
        { "AES256/ECB/NoPadding", "2.16.840.1.101.3.4.1.41", CIPHER },
        { "AES256/ECB/PKCS5Padding", "2.16.840.1.101.3.4.1.41", CIPHER },
        { "AES256/CBC/PKCS5Padding", "2.16.840.1.101.3.4.1.42", CIPHER },
        { "AES256/OFB/NoPadding", "2.16.840.1.101.3.4.1.43", CIPHER },
        { "AES256/CFB/NoPadding", "2.16.840.1.101.3.4.1.44", CIPHER },
        { "PBE/MD2/DES/CBC/PKCS5PBE", "1.2.840.113549.1.5.1", CIPHER },
        { "PBE/MD5/DES/CBC/PKCS5PBE", "1.2.840.113549.1.5.3", CIPHER },
        { "PBE/MD2/RC2/CBC/PKCS5PBE", "1.2.840.113549.1.5.4", CIPHER },
        { "PBE/MD5/RC2/CBC/PKCS5PBE", "1.2.840.113549.1.5.6", CIPHER },
        { "PBE/SHA1/DES/CBC/PKCS5PBE", "1.2.840.113549.1.5.10", CIPHER },
        { "PBE/SHA1/RC2/CBC/PKCS5PBE", "1.2.840.113549.1.5.11", CIPHER },
        { "PBE/SHA1/RC4/PKCS12V1PBE-1-128", "1.2.840.113549.1.12.1.1", CIPHER },
        { "PBE/SHA1/RC4/PKCS12V1PBE-1-40", "1.2.840.113549.1.12.1.2", CIPHER },
        { "PBE/SHA1/DESede/CBC/PKCS12V1PBE-1-192", "1.2.840.113549.1.12.1.3", CIPHER },
        { "PBE/SHA1/DESede/CBC/PKCS12V1PBE-1-128", "1.2.840.113549.1.12.1.4", CIPHER },
        { "PBE/SHA1/RC2/CBC/PKCS12V1PBE-1-128", "1.2.840.113549.1.12.1.5", CIPHER },
        { "PBE/SHA1/RC2/CBC/PKCS12V1PBE-1-40", "1.2.840.113549.1.12.1.6", CIPHER },
        { "P192", "1.2.840.10045.3.1.1", CURVE },
        { "P224", "1.3.132.0.33", CURVE },
        { "P256", "1.2.840.10045.3.1.7", CURVE },
        { "P384", "1.3.132.0.34", CURVE },
        { "P521", "1.3.132.0.35", CURVE },
        { "K163", "1.3.132.0.1", CURVE },
        { "B163", "1.3.132.0.15", CURVE },
        { "K233", "1.3.132.0.26", CURVE },
        { "B233", "1.3.132.0.27", CURVE },
        { "K283", "1.3.132.0.16", CURVE },
        { "B283", "1.3.132.0.17", CURVE },
        { "K409", "1.3.132.0.36", CURVE },
        { "B409", "1.3.132.0.37", CURVE },
        { "K571", "1.3.132.0.38", CURVE },
        { "B571", "1.3.132.0.39", CURVE },
    };

    /**
     * Example: the DSA row has mask KEY | PARAM, which is bits 3, 4 and 5. Type 5 therefore
     * matches it, and type 2 does not.
     */
    private static boolean inFamily(Object[] row, int type)
    {
        return type == 0 || (((Integer) row[2]).intValue() & (1 << type)) != 0;
    }

    private static String normal(String name)
    {
        // Locale.ROOT keeps upper-casing the same under any default locale. Example:
        // "aes128/cbc/pkcs5padding" becomes "AES128/CBC/PKCS5PAD", which equals the normalised
        // table name.
        return name.toUpperCase(Locale.ROOT).replace("PADDING", "PAD");
    }

    /** The name of the dotted OID in the family, or null. */
    static String nameOf(String dotted, int type)
    {
        // A linear scan in which the first row matching both OID and family wins. For example, the
        // OID shared by the three DESede rows with type 8 yields "DESede/CBC/PKCS5Padding";
        // renaming or reordering those rows changes what decoding returns.
        for (Object[] row : TABLE)
        {
            if (row[1].equals(dotted) && inFamily(row, type))
            {
                return (String) row[0];
            }
        }
        return null;
    }

    /** The dotted OID of the name in the family (a dotted name stands for itself), or null. */
    static String oidOf(String name, int type)
    {
        // Digits with at least one dot pass through without looking at the table or the family, so
        // an unlisted OID can be used. A single number such as "1" does not match and is looked up
        // as a name instead.
        if (name.matches("[0-9]+(\\.[0-9]+)+"))
        {
            return name;
        }
        String wanted = normal(name);
        for (Object[] row : TABLE)
        {
            // Both sides are normalised, so any row of the family whose name differs only in case
            // or in PADDING/PAD is found, and the first such row gives the OID.
            if (inFamily(row, type) && normal((String) row[0]).equals(wanted))
            {
                return (String) row[1];
            }
        }
        return null;
    }

    /**
     * Decodes the AlgorithmIdentifier at offset (for type 3 the one inside the PrivateKeyInfo, for
     * type 4 the one inside the SubjectPublicKeyInfo there) and returns its algorithm name. The
     * parameters, if any, go to params when it is given.
     */
    public static String berDecodeAlgID(byte[] ber, int offset, int type, EncodedContainer params) throws ASN_Exception
    {
        int at = offset;
        // Types 3 and 4 step inside the key structure first. For type 3 the SEQUENCE header and
        // the version INTEGER are skipped; for type 4 only the header is skipped, so the
        // AlgorithmIdentifier is the first element.
        if (type == 3 || type == 4)
        {
            Tlv info = Tlv.read(ber, offset, ber == null ? 0 : ber.length);
            if (info.id != 0x30)
            {
                throw new ASN_Exception("Key encoding is not a SEQUENCE.");
            }
            at = info.contentStart;
            if (type == 3)
            {
                // The version is only skipped; beyond its 0x02 tag, its value is not checked.
                Tlv version = Tlv.read(ber, at, info.contentEnd);
                if (version.id != 0x02)
                {
                    throw new ASN_Exception("PrivateKeyInfo has no version.");
                }
                at = version.end;
            }
        }
        OIDContainer oid = new OIDContainer(0, type);
        // 0x1FF00 combines the OPTIONAL bit with element byte 0xFF (any type), so the parameters
        // may be absent or be any single element. A caller's container receives them directly.
        EncodedContainer parameters = params != null ? params : new EncodedContainer(0x1FF00);
        // The template is SEQUENCE { OID, ANY OPTIONAL }. The byte count is discarded, and any
        // further element inside the SEQUENCE makes the decode throw.
        ASN1.berDecode(ber, at, new ASN1Container[] { new SequenceContainer(0), oid, parameters, new EndContainer() });
        // transformation stays null for an OID without a name in this family, and the error then
        // reports the OID in dotted form.
        if (oid.transformation == null)
        {
            throw new ASN_Exception("Unknown algorithm OID " + OIDContainer.toDotted(oid.data, oid.dataOffset, oid.dataLen));
        }
        return oid.transformation;
    }

    /** The offset just past the AlgorithmIdentifier at offset. */
    public static int findNextOffset(byte[] ber, int offset, int type) throws ASN_Exception
    {
        Tlv t = Tlv.read(ber, offset, ber == null ? 0 : ber.length);
        // Only the outer SEQUENCE and the tag of its first element are checked; the parameters are
        // skipped by length without being parsed.
        if (t.id != 0x30 || Tlv.read(ber, t.contentStart, t.contentEnd).id != 0x06)
        {
            throw new ASN_Exception("Not an AlgorithmIdentifier.");
        }
        return t.end;
    }

    /**
     * The DER AlgorithmIdentifier of the name, with the given encoded parameters; without them,
     * digests and RC4 get NULL parameters and other algorithms none.
     */
    public static byte[] derEncodeAlgID(String name, int type, byte[] params, int offset, int len) throws ASN_Exception
    {
        // Types 8, 11 and 12 get NULL parameters by default. Example: "SHA256" with type 11 and no
        // params gives a 15-byte SEQUENCE made of the 11-byte OID element followed by 05 00.
        return derEncodeAlgID(name, type, params, offset, len, type == 8 || type == 11 || type == 12);
    }

    /** As above; nullParams asks for NULL parameters when none are given. */
    public static byte[] derEncodeAlgID(String name, int type, byte[] params, int offset, int len, boolean nullParams)
        throws ASN_Exception
    {
        if (name == null)
        {
            throw new ASN_Exception("No algorithm name.");
        }
        // Parameters of length zero count as none, even when the array is non-null.
        boolean hasParams = params != null && len > 0;
        if (!hasParams && nullParams)
        {
            // 05 00 is a complete DER NULL element, which is what an EncodedContainer expects as
            // its value.
            params = new byte[] { 5, 0 };
            offset = 0;
            len = 2;
            hasParams = true;
        }
        // When hasParams is false the parameters entry is OPTIONAL with no value, so it is left
        // out and the SEQUENCE holds only the OID.
        return ASN1.derEncode(new ASN1Container[] {
            new SequenceContainer(0, true, 0),
            new OIDContainer(0, true, 0, name, type),
            new EncodedContainer(0x1FF00, hasParams, 0, params, offset, len),
            new EndContainer() });
    }
}
