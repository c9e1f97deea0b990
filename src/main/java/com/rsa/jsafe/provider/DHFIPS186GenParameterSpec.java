package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Generates DH domain parameters the FIPS 186 way: prime and exponent (subprime) sizes in bits and the digest.
 */
public class DHFIPS186GenParameterSpec implements AlgorithmParameterSpec {

    private final int primeSize;
    private final int exponentSize;
    private final String digest;

    /**
     * Sizes are in bits and are not checked here; for example, 2048, 224 and "SHA-224" are stored
     * as is.
     */
    public DHFIPS186GenParameterSpec(int primeSize, int exponentSize, String digest) {
        this.primeSize = primeSize;
        this.exponentSize = exponentSize;
        this.digest = digest;
    }

    public int getPrimeSize() {
        return primeSize;
    }

    public int getExponentSize() {
        return exponentSize;
    }

    public String getDigest() {
        return digest;
    }
}
