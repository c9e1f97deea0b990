package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Splits a secret with Shamir secret sharing: key size, threshold, the secret, the x values of the shares and the digest.
 */
public class SSSParameterSpec implements AlgorithmParameterSpec {

    private final int keySize;
    private final int keyThreshold;
    private final byte[] secret;
    private final byte[][] xData;
    private final String digest;

    /**
     * Nothing is copied or checked. The secret and x values stay the caller's arrays, and wiping
     * the secret is left to that owner.
     */
    public SSSParameterSpec(int keySize, int keyThreshold, byte[] secret, byte[][] xData, String digest) {
        this.keySize = keySize;
        this.keyThreshold = keyThreshold;
        this.secret = secret;
        this.xData = xData;
        this.digest = digest;
    }

    public int getKeySize() {
        return keySize;
    }

    public int getKeyThreshold() {
        return keyThreshold;
    }

    public byte[] getSecret() {
        return secret;
    }

    public byte[][] getXData() {
        return xData;
    }

    public String getDigest() {
        return digest;
    }
}
