/*
 * Holds PBES2 parameters: the PBKDF2 salt and iteration count (kept in a Pkcs12PbeParams), an IV,
 * an optional key length, the PRF name and the cipher name. These come either from a decoded
 * PBES2-params encoding or from a raw salt, iteration count and IV. In the raw case the PRF and
 * cipher stay at the SHA-1 and DES_EDE CBC defaults. createAlgorithmIdentifier builds the matching
 * encoding for new entries.
 */
package com.rsa.cryptoj.keys;

final class Pbes2Params implements PbeParams
{
    private Pkcs12PbeParams pbkdf2Params;
    private final byte[] iv;
    private int keyLength;
    private String prfName;
    private String cipherName;

    /**
     * Nests PBKDF2 parameters (salt, iterations, no key length, no PRF) and a DES_EDE3_CBC scheme
     * carrying the IV under the PBES2 OID. Because the prf field is left out, decoding this value
     * back gives prfName PBKDF2WithSHA1.
     */
    public static Asn1Value createAlgorithmIdentifier(final byte[] salt, final int iterationCount, final byte[] iv) {
        final Asn1Value algorithmId = Asn1Util.create("AlgorithmIdentifier", new Object[] { ObjectIdentifier.PBES2.toAsn1(), Asn1Util.create("PBES2-params", new Object[] { Asn1Util.create("AlgorithmIdentifier", new Object[] { ObjectIdentifier.PBKDF2.toAsn1(), Asn1Util.create("PBKDF2-Params", new Object[] { new Asn1OctetString(salt), iterationCount, null, null }) }), Asn1Util.create("AlgorithmIdentifier", new Object[] { ObjectIdentifier.DES_EDE3_CBC.toAsn1(), Asn1Util.create(OctetStringType.OCTET_STRING, iv) }) }) });
        return algorithmId;
    }

    Pbes2Params(final byte[] encoded) {
        // The defaults are set first. The optional keyLength and prf fields overwrite them only
        // when present, and -1 means no key length was encoded.
        this.keyLength = -1;
        this.prfName = "PBKDF2WithSHA1";
        this.cipherName = "DES_EDE/CBC/PKCS5PADDING";
        final Asn1Value root = Asn1Util.decode("PBES2-params", encoded, 0);
        final Asn1Value kdfSeq = Asn1Util.decode("PBKDF2-Params", new AlgorithmIdentifier(root.withName("keyDerivationFunc")).getParameters(), 0);
        // PBKDF2-Params names its count "iterationCount", unlike the "iterations" field of
        // pkcs-12PbeParams, so the field name is passed explicitly.
        this.pbkdf2Params = new Pkcs12PbeParams(kdfSeq, "iterationCount");
        final Asn1Integer keySize = (Asn1Integer)kdfSeq.withName("keyLength");
        if (keySize != null) {
            this.keyLength = keySize.intValue();
        }
        final Asn1Value prfValue = kdfSeq.withName("prf");
        if (prfValue != null) {
            final AlgorithmIdentifier prf = new AlgorithmIdentifier(prfValue);
            this.prfName = this.toPrfName(prf.getName());
        }
        final AlgorithmIdentifier ael = new AlgorithmIdentifier(root.withName("encryptionScheme"));
        // The scheme's parameters must decode as an OCTET STRING, whose octets become the IV.
        final Asn1OctetString asnV = (Asn1OctetString)Asn1Util.decode(OctetStringType.OCTET_STRING, ael.getParameters(), 0);
        this.iv = asnV.getOctets();
        // The cipher name always comes from the scheme identifier, replacing the default set
        // above.
        this.cipherName = ael.getName();
    }
    
    /**
     * keyLength stays -1, and the PRF and cipher keep their defaults. The salt and iv arrays are
     * stored as passed.
     */
    Pbes2Params(final byte[] salt, final int iterations, final byte[] iv) {
        this.keyLength = -1;
        this.prfName = "PBKDF2WithSHA1";
        this.cipherName = "DES_EDE/CBC/PKCS5PADDING";
        this.pbkdf2Params = new Pkcs12PbeParams(salt, iterations);
        this.iv = iv;
    }

    /**
     * Matching ignores case, so "hmacsha384" gives PBKDF2WithSHA384. Any other PRF name, HmacSHA1
     * included, maps to PBKDF2WithSHA1.
     */
    private String toPrfName(final String prf) {
        if (prf.equalsIgnoreCase("HMACSHA256")) {
            return "PBKDF2WithSHA256";
        }
        if (prf.equalsIgnoreCase("HMACSHA224")) {
            return "PBKDF2WithSHA224";
        }
        if (prf.equalsIgnoreCase("HMACSHA384")) {
            return "PBKDF2WithSHA384";
        }
        if (prf.equalsIgnoreCase("HMACSHA512")) {
            return "PBKDF2WithSHA512";
        }
        return "PBKDF2WithSHA1";
    }

    @Override
    public byte[] getSalt() {
        return this.pbkdf2Params.getSalt();
    }

    @Override
    public int getIterationCount() {
        return this.pbkdf2Params.getIterationCount();
    }

    @Override
    public byte[] getIv() {
        return this.iv;
    }

    @Override
    public String getPrfName() {
        return this.prfName;
    }

    public int getKeyLength() {
        return this.keyLength;
    }

    public String getCipherName() {
        return this.cipherName;
    }
}
