package com.rsa.cryptoj.keys;

import com.rsa.crypto.EntropySource;

import java.security.SecureRandom;

/**
 * The default entropy source handed to the modules: seed bytes from the platform's SecureRandom.
 */
final class EntropySources {
    /**
     * One source is shared by every caller, made once when this class is loaded.
     */
    private static final EntropySource DEFAULT = new SecureRandomEntropySource(new SecureRandom(), true);

    private EntropySources() {
    }

    static EntropySource getDefault() {
        return DEFAULT;
    }
}
