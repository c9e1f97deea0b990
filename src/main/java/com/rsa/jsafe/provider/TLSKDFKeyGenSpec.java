package com.rsa.jsafe.provider;

import java.security.spec.KeySpec;
import java.util.Arrays;

/**
 * Input of the TLS pseudo-random function: the length of its output in bits, the secret, the label and the seed.
 */
public class TLSKDFKeyGenSpec implements KeySpec {

    private final int keyBits;
    private final byte[] secret;
    private final byte[] label;
    private final byte[] seed;

    public TLSKDFKeyGenSpec(int keyBits, byte[] secret, byte[] label, byte[] seed) {
        this.keyBits = keyBits;
        this.secret = secret.clone();
        this.label = label;
        this.seed = seed;
    }

    public int getKeyBits() {
        return keyBits;
    }

    public byte[] getSecret() {
        return secret.clone();
    }

    public byte[] getLabel() {
        return label;
    }

    public byte[] getSeed() {
        return seed;
    }

    /** Wipes the secret. */
    public void clearSensitiveData() {
        Arrays.fill(secret, (byte) 0);
    }
}
