/*
 * PKCS#12 PBE parameters: a salt and an iteration count, read from a decoded ASN.1 value or given
 * directly, with no IV and the default PRF.
 */
package com.rsa.cryptoj.keys;

final class Pkcs12PbeParams implements PbeParams {
    private final byte[] salt;
    private final int iterationCount;

    /**
     * Pairs the PKCS12_PBE OID with a pkcs-12PbeParams value holding the salt and the iteration
     * count.
     */
    public static Asn1Value createAlgorithmIdentifier(final byte[] salt, final int iterationCount) {
        final Asn1Value v = Asn1Util.create("AlgorithmIdentifier", new Object[] { ObjectIdentifier.PKCS12_PBE.toAsn1(), Asn1Util.create("pkcs-12PbeParams", new Object[] { salt, iterationCount }) });
        return v;
    }

    Pkcs12PbeParams(final byte[] salt, final int iterationCount) {
        this.salt = salt;
        this.iterationCount = iterationCount;
    }

    Pkcs12PbeParams(final Asn1Value params) {
        this(params, "iterations");
    }

    /**
     * The iteration field name depends on the structure: "iterations" for pkcs-12PbeParams, and
     * "iterationCount" when Pbes2Params reuses this for PBKDF2-Params.
     */
    Pkcs12PbeParams(final Asn1Value params, final String iterName) {
        this.salt = ((Asn1OctetString)params.withName("salt")).getOctets();
        this.iterationCount = ((Asn1Integer)params.withName(iterName)).intValue();
    }

    @Override
    public byte[] getSalt() {
        // Returns the stored array itself, not a copy.
        return this.salt;
    }

    @Override
    public int getIterationCount() {
        return this.iterationCount;
    }

    /**
     * Always null; ProtectedKeyEntry.setEncryptionParams picks this type exactly when no IV is
     * given.
     */
    @Override
    public byte[] getIv() {
        return null;
    }

    @Override
    public String getPrfName() {
        return PbeParams.DEFAULT_PRF;
    }
}
