/*
 * Exposes a module EC private key through the JCE ECPrivateKey interface. Each getter casts the
 * wrapped key and converts its value afresh.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

/**
 * JCE EC private key over a module key.
 */
class EcPrivateKeyImpl extends AbstractPrivateKey implements java.security.interfaces.ECPrivateKey {
    EcPrivateKeyImpl(PrivateKey key, CryptoModule module) {
        super(key, module);
    }

    @Override
    public byte[] getEncoded() {
        return KeyCodec.encodeEcPrivateKey((com.rsa.crypto.ECPrivateKey) key);
    }

    @Override
    public ECParameterSpec getParams() {
        return ParamsConverter.toECSpec(((com.rsa.crypto.ECPrivateKey) key).getParams());
    }

    @Override
    public BigInteger getS() {
        // The JCE private value S is the module key's D, read as an unsigned integer from its
        // octet string.
        return new BigInteger(1, ((com.rsa.crypto.ECPrivateKey) key).getD().toOctetString());
    }
}
