package com.rsa.jsafe.provider;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Generates an RSA key pair of a modulus size with a public exponent.
 */
public class RSAGenParameterSpec implements AlgorithmParameterSpec {

    private final int modulusSize;
    private final BigInteger publicExponent;

    /**
     * No checks here: modulus size and exponent pass as given, and a null exponent stays null.
     */
    public RSAGenParameterSpec(int modulusSize, BigInteger publicExponent) {
        this.modulusSize = modulusSize;
        this.publicExponent = publicExponent;
    }

    public int getModulusSize() {
        return modulusSize;
    }

    public BigInteger getPublicExponent() {
        return publicExponent;
    }
}
