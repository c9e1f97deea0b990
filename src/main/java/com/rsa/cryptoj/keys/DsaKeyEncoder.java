/*
 * Rewrites a DSA key's Dss-Parms as DomainParameters for storage, the reverse of DsaKeyDecoder.
 */
package com.rsa.cryptoj.keys;

class DsaKeyEncoder extends OtherKeyEncoder {
    DsaKeyEncoder() { }

    @Override
    Asn1Value normalizeAttributes(Asn1Value keyParamsAndOps) {
        // Expects the parameters as an AnyValue. Elements 0, 2 and 1 are p, g and q, giving the
        // DomainParameters order p, g, q with the last two fields empty.
        keyParamsAndOps = Asn1Util.parse("Dss-Parms", ((AnyValue)keyParamsAndOps).getEncoded());
        return Asn1Util.build("DomainParameters", new Object[]{
                keyParamsAndOps.elementAt(0),
                keyParamsAndOps.elementAt(2),
                keyParamsAndOps.elementAt(1),
                null,
                null});
    }
}
