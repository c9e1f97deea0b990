package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPublicKey;

import java.math.BigInteger;

/**
 * JCE RSA public key over a module key.
 */
class RsaJcaPublicKey extends BaseKey implements java.security.interfaces.RSAPublicKey {
    RsaJcaPublicKey(PublicKey key, String algorithm, CryptoModule module) {
        super(key, algorithm, module);
    }

    @Override
    public byte[] getEncoded() {
        return KeyCodec.encodeRsaPublicKey((RSAPublicKey) key, null);
    }

    @Override
    public BigInteger getModulus() {
        // The magnitude-only form keeps the modulus and exponent positive whatever the top bit of
        // the first octet.
        return new BigInteger(1, ((RSAPublicKey) key).getN().toOctetString());
    }

    @Override
    public BigInteger getPublicExponent() {
        return new BigInteger(1, ((RSAPublicKey) key).getE().toOctetString());
    }
}
