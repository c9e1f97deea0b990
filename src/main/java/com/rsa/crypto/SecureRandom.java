package com.rsa.crypto;

/**
 * A random number generator of a crypto module.
 */
public interface SecureRandom {
    /**
     * Not java.security.SecureRandom; the keys package uses that one instead.
     */
    void nextBytes(byte[] bytes);

    /** A new generator of the same kind, seeded on its own. */
    SecureRandom newInstance();
}
