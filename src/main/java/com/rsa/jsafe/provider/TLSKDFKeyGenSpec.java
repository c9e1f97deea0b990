package com.rsa.jsafe.provider;

import java.security.spec.KeySpec;
import java.util.Arrays;

/**
 * Input of the TLS pseudo-random function: the protocol version, the secret, the label and the seed.
 */
public class TLSKDFKeyGenSpec implements KeySpec {

    private final int version;
    private final byte[] secret;
    private final byte[] label;
    private final byte[] seed;

    public TLSKDFKeyGenSpec(int version, byte[] secret, byte[] label, byte[] seed) {
        this.version = version;
        // Only the secret is copied, on the way in and on the way out, so clearSensitiveData wipes
        // this object's copy alone. Label and seed stay shared with the caller. A null secret
        // throws NullPointerException.
        this.secret = secret.clone();
        this.label = label;
        this.seed = seed;
    }

    public int getVersion() {
        return version;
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
