/*
 * Presents a module RSA private key through the JCE RSAPrivateCrtKey interface: each getter casts
 * the key to the module's RSAPrivateKey, reads one component and turns its octet string into a
 * non-negative BigInteger.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.RSAPrivateKey;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * JCE RSA private key with CRT values, over a module key.
 */
class RsaCrtPrivateKey extends AbstractPrivateKey implements RSAPrivateCrtKey {
    /**
     * The key must be a module RSAPrivateKey; every getter and getEncoded cast it and throw
     * ClassCastException otherwise.
     */
    RsaCrtPrivateKey(PrivateKey key, String algorithm, CryptoModule module) {
        super(key, algorithm, module);
    }

    @Override
    public byte[] getEncoded() {
        // The encoding is built anew on each call by KeyCodec from the key, with null as the
        // second argument.
        return KeyCodec.encodeRsaPrivateKey((RSAPrivateKey) key, null);
    }

    @Override
    public BigInteger getModulus() {
        // Signum 1 reads the bytes as unsigned, so a modulus whose top byte is 0x80 or higher
        // stays positive, where the one-argument constructor would make it negative.
        return new BigInteger(1, ((RSAPrivateKey) key).getN().toOctetString());
    }

    @Override
    public BigInteger getPrivateExponent() {
        return new BigInteger(1, ((RSAPrivateKey) key).getD().toOctetString());
    }

    @Override
    public BigInteger getPublicExponent() {
        return new BigInteger(1, ((RSAPrivateKey) key).getE().toOctetString());
    }

    @Override
    public BigInteger getPrimeP() {
        return new BigInteger(1, ((RSAPrivateKey) key).getP().toOctetString());
    }

    @Override
    public BigInteger getPrimeQ() {
        return new BigInteger(1, ((RSAPrivateKey) key).getQ().toOctetString());
    }

    @Override
    public BigInteger getPrimeExponentP() {
        return new BigInteger(1, ((RSAPrivateKey) key).getExpP().toOctetString());
    }

    @Override
    public BigInteger getPrimeExponentQ() {
        return new BigInteger(1, ((RSAPrivateKey) key).getExpQ().toOctetString());
    }

    @Override
    public BigInteger getCrtCoefficient() {
        return new BigInteger(1, ((RSAPrivateKey) key).getCoeff().toOctetString());
    }
}
