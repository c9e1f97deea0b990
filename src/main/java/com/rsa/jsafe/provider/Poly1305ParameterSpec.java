package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Initializes a Poly1305 key generator with its nonce and secret key.
 */
public class Poly1305ParameterSpec implements AlgorithmParameterSpec {

    private final byte[] nonce;
    private final byte[] key;

    /**
     * Nonce and key are kept by reference; the getters hand back the same arrays.
     */
    public Poly1305ParameterSpec(byte[] nonce, byte[] key) {
        this.nonce = nonce;
        this.key = key;
    }

    public byte[] getNonce() {
        return nonce;
    }

    public byte[] getKey() {
        return key;
    }
}
