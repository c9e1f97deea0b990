package com.rsa.crypto;

/**
 * Like RSAPrivateKey.getN and getE, both values are this package's BigNum.
 */
public interface RSAPublicKey extends PublicKey {
    BigNum getN();

    BigNum getE();
}
