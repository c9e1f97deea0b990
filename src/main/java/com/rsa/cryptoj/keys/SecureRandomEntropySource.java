package com.rsa.cryptoj.keys;

import com.rsa.crypto.EntropySource;

import java.security.SecureRandom;

/**
 * Adapts a java.security.SecureRandom to the EntropySource interface.
 */
class SecureRandomEntropySource implements EntropySource {

    /**
     * Use a SecureRandom as a source of entropy.
     *
     * @param source The source of entropy.
     * @param useGenerateSeed Whether to use generateSeed, rather than nextBytes.
     */
    public SecureRandomEntropySource(SecureRandom source, boolean useGenerateSeed) {
        this(source, useGenerateSeed, null, null);
    }

    /**
     * The algorithm and provider names are only stored here; generateSeed never reads them.
     */
    SecureRandomEntropySource(SecureRandom source, boolean useGenerateSeed, String algorithm, String provider) {
        this.random = source;
        this.useGenerateSeed = useGenerateSeed;
        name = algorithm;
        this.provider = provider;
    }

    public byte[] generateSeed(int numBytes) {
        // With generateSeed the bytes come from the SecureRandom's seed generation; otherwise
        // nextBytes fills a new array.
        if (useGenerateSeed) {
            return random.generateSeed(numBytes);
        }
        else {
            final byte[] bytes = new byte[numBytes];
            random.nextBytes(bytes);
            return bytes;
        }
    }

    private final SecureRandom random;
    private final boolean useGenerateSeed;

    final String name;
    final String provider;
}
