/*
 * Converts stored DSA domain parameters back into Dss-Parms (p, q, g) for the PKCS#8 algorithm
 * identifier, taking them from the certificate when none were stored.
 */
package com.rsa.cryptoj.keys;

import java.security.cert.Certificate;

class DsaKeyDecoder extends OtherKeyDecoder {
    DsaKeyDecoder() { }

    @Override
    Asn1Value resolvePublicKeyInfo(Asn1Value keyParamsAndOps, Certificate certificate) {
        if(keyParamsAndOps == null)
            return super.resolvePublicKeyInfo(keyParamsAndOps, certificate);
        if (keyParamsAndOps instanceof AnyValue)
            keyParamsAndOps = Asn1Util.parse("DomainParameters", ((AnyValue)keyParamsAndOps).getEncoded());

        return Asn1Util.build("Dss-Parms", new Object[]{
                keyParamsAndOps.withName("p"),
                keyParamsAndOps.withName("q"),
                keyParamsAndOps.withName("g")});
    }
}
