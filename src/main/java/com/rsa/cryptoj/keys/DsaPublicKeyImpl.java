/*
 * Presents a module DSA public key through the JCA DSAPublicKey interface. Encoding, parameter
 * conversion and extraction of y are each delegated to helper classes or to the wrapped key.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PublicKey;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;

class DsaPublicKeyImpl extends BaseKey implements DSAPublicKey {
    public DsaPublicKeyImpl(PublicKey key, CryptoModule module) {
        super(key, module);
    }

    @Override
    public byte[] getEncoded() {
        // The identifier "DSAX957" is passed to KeyCodec to select the encoding it produces.
        return KeyCodec.encodeDsaPublicKeyInfo("DSAX957",
                                               (com.rsa.crypto.DSAPublicKey) key);
    }

    @Override
    public DSAParams getParams() {
        return ParamsConverter.toDSASpecAuto(((com.rsa.crypto.DSAPublicKey) key)
                                                     .getParams());
    }

    @Override
    public BigInteger getY() {
        // Signum 1 keeps y non-negative even when its first octet has the high bit set.
        return new BigInteger(1,
                              ((com.rsa.crypto.DSAPublicKey) key).getY().toOctetString());
    }
}
