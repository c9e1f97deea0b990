/*
 * Bundles a key size, a public exponent and six starting values for test key generation; the
 * constructor stores them without checks and each getter returns its field unchanged, leaving any
 * validation to the code that reads the spec.
 */
package com.rsa.jsafe.security.spec;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Generates an RSA key pair from given auxiliary primes starting values (X9.31 Xp1, Xp2, Xp, Xq1, Xq2, Xq), for testing.
 */
public class RSAKeyGenTestParameterSpec implements AlgorithmParameterSpec {

    private final int keysize;
    private final BigInteger publicExponent;
    private final byte[] xp1;
    private final byte[] xp2;
    private final byte[] xp;
    private final byte[] xq1;
    private final byte[] xq2;
    private final byte[] xq;

    /**
     * The six byte arrays are kept by reference, so changes the caller makes to them after
     * construction show through the getters; null arrays are accepted as they are.
     */
    public RSAKeyGenTestParameterSpec(int keysize, BigInteger publicExponent, byte[] xp1, byte[] xp2, byte[] xp, byte[] xq1, byte[] xq2, byte[] xq) {
        this.keysize = keysize;
        this.publicExponent = publicExponent;
        this.xp1 = xp1;
        this.xp2 = xp2;
        this.xp = xp;
        this.xq1 = xq1;
        this.xq2 = xq2;
        this.xq = xq;
    }

    public int getKeysize() {
        return keysize;
    }

    public BigInteger getPublicExponent() {
        return publicExponent;
    }

    public byte[] getXp1() {
        return xp1;
    }

    public byte[] getXp2() {
        return xp2;
    }

    public byte[] getXp() {
        return xp;
    }

    public byte[] getXq1() {
        return xq1;
    }

    public byte[] getXq2() {
        return xq2;
    }

    public byte[] getXq() {
        return xq;
    }
}
