/*
 * Keeps a ChaCha20 nonce and starting counter, cloning the nonce both in the constructor and in
 * the getter so that callers never share the stored array.
 */
package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * ChaCha20 parameters: the nonce and the initial counter (-1 when none is given).
 */
public class ChaCha20ParameterSpec implements AlgorithmParameterSpec {

    private final int counterValue;
    private final byte[] nonce;

    public ChaCha20ParameterSpec(byte[] nonce) {
        this(-1, nonce);
    }

    public ChaCha20ParameterSpec(int counterValue, byte[] nonce) {
        this.counterValue = counterValue;
        // A null nonce throws NullPointerException here, before any state is kept.
        this.nonce = nonce.clone();
    }

    public int getCounterValue() {
        return counterValue;
    }

    public byte[] getNonce() {
        return nonce.clone();
    }
}
