package com.rsa.crypto;

public interface RSAPrivateKey extends PrivateKey {
    BigNum getN();

    BigNum getE();

    BigNum getD();

    BigNum getP();

    BigNum getQ();

    BigNum getExpP();

    BigNum getExpQ();

    BigNum getCoeff();

    boolean hasCRTInfo();

    /**
     * With several primes, getOtherMultiPrimeInfo has three entries per further prime: two further
     * primes give six.
     */
    boolean isMultiprime();

    /** For each further prime: the prime, its exponent and its coefficient, in that order. */
    BigNum[] getOtherMultiPrimeInfo();

    /** An RSA private key that also exposes its auxiliary prime values. */
    interface Ext extends RSAPrivateKey {
        BigNum[] getAuxPrimeInfo();
    }
}
