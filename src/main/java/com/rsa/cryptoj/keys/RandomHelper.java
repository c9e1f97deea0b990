package com.rsa.cryptoj.keys;

/**
 * Checks on the random objects that key generation, signing and encryption draw from.
 */
public final class RandomHelper {

    private RandomHelper() {
    }

    /**
     * An operation that needs random data cannot run without a random object.
     */
    public static void check(com.rsa.crypto.SecureRandom random) {
        if (random == null) {
            throw new SecurityException("Random object not set.");
        }
    }

    /**
     * Has a generator that seeds itself on first use do so now, so a seeding failure shows before
     * the operation starts. A null random is left alone: not every operation draws random data.
     */
    public static void ensureSeeded(com.rsa.crypto.SecureRandom random) {
        if (random != null) {
            // A zero-length request draws no bytes but still makes a lazily seeded generator seed
            // itself.
            random.nextBytes(new byte[0]);
        }
    }

    /**
     * Same as the module overload, for a JCE generator. Null is likewise skipped.
     */
    public static void ensureSeeded(java.security.SecureRandom random) {
        if (random != null) {
            random.nextBytes(new byte[0]);
        }
    }
}
