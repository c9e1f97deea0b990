package com.rsa.crypto;

/**
 * An RSA private key that also exposes its auxiliary prime values.
 */
public interface RSAPrivateKey$Ext extends RSAPrivateKey {
    BigNum[] getAuxPrimeInfo();
}
