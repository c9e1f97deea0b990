/*
 * Rebuilds an EC private key from the stored INTEGER by writing the value as unsigned bytes into
 * an ECPrivateKey of version 1 without parameters or public key, ready for PrivateKeyInfo.
 */
package com.rsa.cryptoj.keys;

import java.math.BigInteger;

class EcKeyDecoder extends OtherKeyDecoder {
    EcKeyDecoder() { }

    @Override
    byte[] encodeKeyData(byte[] keyData) {
        BigInteger value = ((Asn1Integer)Asn1Util.parse(IntegerType.INSTANCE, keyData)).getValue();
        Asn1Value sequence = Asn1Util.build("ECPrivateKey", new Object[]{
                Integer.valueOf(1),
                ByteUtil.encodeUnsigned(value),
                null,
                null});
        return Asn1Util.toByteArray(sequence);
    }
}
