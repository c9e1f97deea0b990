package com.rsa.cryptoj.keys;

import com.rsa.crypto.SecureRandom;

/**
 * Holds a module's random generator for the selector; new instances are wrapped the same way.
 */
final class RandomWrapper implements SecureRandom {
    private final SecureRandom delegate;

    private RandomWrapper(SecureRandom delegate) {
        this.delegate = delegate;
    }

    static SecureRandom wrap(SecureRandom random) {
        return new RandomWrapper(random);
    }

    /**
     * Serializes callers on this wrapper, so a delegate shared across threads sees one request at
     * a time.
     */
    public synchronized void nextBytes(byte[] bytes) {
        delegate.nextBytes(bytes);
    }

    public SecureRandom newInstance() {
        // Each new instance gets its own wrapper and so its own lock.
        return wrap(delegate.newInstance());
    }
}
