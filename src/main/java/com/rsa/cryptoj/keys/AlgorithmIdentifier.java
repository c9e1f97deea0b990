package com.rsa.cryptoj.keys;

/**
 * An X.509 AlgorithmIdentifier: the algorithm OID and the DER encoding of its parameters (null
 * when the parameters are absent). Names come from AlgorithmMapper.signatureName, which knows
 * signature, digest, MAC, cipher and key OIDs.
 */
final class AlgorithmIdentifier {

    private final ObjectIdentifier2 oid;
    private final byte[] parameters;

    /**
     * From a decoded AlgorithmIdentifier value.
     */
    AlgorithmIdentifier(Asn1Value value) {
        // Throws ClassCastException if the algorithm component is not an ObjectIdentifier2.
        this.oid = (ObjectIdentifier2) value.withName("algorithm");
        Asn1Value params = value.withName("parameters");
        // Kept as DER bytes, so toAsn1 has to decode them back with AnyTag.
        this.parameters = params == null ? null : Asn1Util.encode(params);
    }

    /**
     * An identifier without parameters.
     */
    AlgorithmIdentifier(ObjectIdentifier2 oid) {
        this.oid = oid;
        this.parameters = null;
    }

    ObjectIdentifier2 getOid() {
        return oid;
    }

    /**
     * The DER encoding of the parameters, or null when there are none.
     */
    byte[] getParameters() {
        // Copied so callers can't change the stored encoding.
        return parameters == null ? null : (byte[]) parameters.clone();
    }

    /**
     * The library's name for the algorithm, such as "SHA1withRSA", "SHA256" or "HMACSHA256", or
     * null when the OID is not known.
     */
    String getName() {
        // Passes the stored parameters themselves, not a copy.
        return AlgorithmMapper.signatureName(oid, parameters);
    }

    /**
     * The AlgorithmIdentifier as an ASN.1 value, with the parameters left out when absent.
     */
    Asn1Value toAsn1() {
        return Asn1Util.build("AlgorithmIdentifier", new Object[] {
            oid,
            parameters == null ? null : Asn1Util.decode(AnyTag.INSTANCE, parameters)});
    }

    /**
     * The algorithm name, or the dotted OID when the name is not known.
     */
    @Override
    public String toString() {
        String name = getName();
        // Never null: falls back to the dotted OID.
        return name != null ? name : oid.toString();
    }
}
