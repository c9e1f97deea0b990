package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.RSAPrivateKey;

import java.math.BigInteger;

/**
 * JCE RSA private key of modulus and private exponent only, over a module key.
 */
class RsaNonCrtPrivateKey extends RsaPrivateKey {
    RsaNonCrtPrivateKey(PrivateKey key, String algorithm, CryptoModule module) {
        super(key, algorithm, module);
    }

    @Override
    public byte[] getEncoded() {
        // Uses the same encoder as the CRT key. getEncoded and getModulus are the only overrides
        // in this class.
        return KeyCodec.encodeRsaPrivateKey((RSAPrivateKey) key, null);
    }

    @Override
    public BigInteger getModulus() {
        return new BigInteger(1, ((RSAPrivateKey) key).getN().toOctetString());
    }
}
