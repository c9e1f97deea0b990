/*
 * Exposes a module DSA private key through the JCE DSAPrivateKey interface. Each getter casts the
 * wrapped key to the module's DSAPrivateKey and converts its value on every call: the encoding
 * goes through KeyCodec and the parameters through ParamsConverter.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;

/**
 * JCE DSA private key over a module key.
 */
class DsaPrivateKeyImpl extends AbstractPrivateKey implements java.security.interfaces.DSAPrivateKey {
    DsaPrivateKeyImpl(PrivateKey key, CryptoModule module) {
        super(key, module);
    }

    @Override
    public byte[] getEncoded() {
        // Encoded under the same "DSAX957" name as DsaPublicKeyImpl.
        return KeyCodec.encodeDsaPrivateKey("DSAX957", (com.rsa.crypto.DSAPrivateKey) key);
    }

    @Override
    public DSAParams getParams() {
        return ParamsConverter.toDSASpecAuto(((com.rsa.crypto.DSAPrivateKey) key).getParams());
    }

    @Override
    public BigInteger getX() {
        // x is rebuilt from its octet string as an unsigned value, so every call returns a new
        // BigInteger.
        return new BigInteger(1, ((com.rsa.crypto.DSAPrivateKey) key).getX().toOctetString());
    }
}
