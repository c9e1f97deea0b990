/*
 * SecureRandom engine that fills each request with fresh bytes from an EntropySource, so nextBytes
 * and generateSeed both draw from it and setSeed has no effect.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.EntropySource;

import java.security.SecureRandomSpi;

class EntropySpi extends SecureRandomSpi {

    EntropySpi(EntropySource entropySource) {
        source = entropySource;
    }

    protected byte[] engineGenerateSeed(int bytes) {
        return source.generateSeed(bytes);
    }

    protected void engineNextBytes(byte[] bytes) {
        byte[] entropy = source.generateSeed(bytes.length);
        // The source must return at least bytes.length bytes.
        System.arraycopy(entropy, 0, bytes, 0, bytes.length);
    }

    protected void engineSetSeed(byte[] bytes) {
        // Do nothing. Seeds are ignored; all bytes come from the source.
    }

    private final EntropySource source;
}
