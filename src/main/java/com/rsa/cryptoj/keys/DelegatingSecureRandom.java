/*
 * Adapts a SecureRandomImpl engine to the java.security.SecureRandom API. Seeding, byte generation
 * and seed generation are forwarded to the matching engine method, and the algorithm name is
 * reported exactly as it was given.
 */
package com.rsa.cryptoj.keys;

import java.security.SecureRandom;

public class DelegatingSecureRandom
extends SecureRandom {
    private static final long serialVersionUID = 1L;
    private final String algorithm;
    private final SecureRandomImpl delegate;

    public DelegatingSecureRandom(String algorithm, SecureRandomImpl delegate) {
        this.algorithm = algorithm;
        this.delegate = delegate;
    }

    public byte[] generateSeed(int numBytes) {
        return this.delegate.engineGenerateSeed(numBytes);
    }

    public String getAlgorithm() {
        return this.algorithm;
    }

    /**
     * Synchronized, so two callers never run the engine's byte generation or reseeding at the same
     * time.
     */
    public synchronized void nextBytes(byte[] bytes) {
        this.delegate.engineNextBytes(bytes);
    }

    public synchronized void setSeed(byte[] seed) {
        this.delegate.engineSetSeed(seed);
    }
}
