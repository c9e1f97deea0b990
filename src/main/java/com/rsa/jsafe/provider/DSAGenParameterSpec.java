package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Generates DSA (or DH) domain parameters: the sizes of P and Q in bits and the digest.
 */
public class DSAGenParameterSpec implements AlgorithmParameterSpec {

    private final int primePLen;
    private final int primeQLen;
    private final String digestName;

    /**
     * Lengths are in bits and are not validated here, so a mismatch surfaces only when parameters
     * are generated.
     */
    public DSAGenParameterSpec(int primePLen, int primeQLen, String digestName) {
        this.primePLen = primePLen;
        this.primeQLen = primeQLen;
        this.digestName = digestName;
    }

    public int getPrimePLen() {
        return primePLen;
    }

    public int getPrimeQLen() {
        return primeQLen;
    }

    public String getDigestName() {
        return digestName;
    }
}
