package com.rsa.cryptoj.keys;

class DsaKeyEncoder extends OtherKeyEncoder {
    DsaKeyEncoder() { }

    @Override
    Asn1Value normalizeAttributes(Asn1Value keyParamsAndOps) {
        keyParamsAndOps = Asn1Util.parse("Dss-Parms", ((AnyValue)keyParamsAndOps).getEncoded());
        return Asn1Util.build("DomainParameters", new Object[]{
                keyParamsAndOps.matchesTag(0),
                keyParamsAndOps.matchesTag(2),
                keyParamsAndOps.matchesTag(1),
                null,
                null});
    }
}
