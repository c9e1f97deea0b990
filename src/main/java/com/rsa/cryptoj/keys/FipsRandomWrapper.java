package com.rsa.cryptoj.keys;

import com.rsa.crypto.SecureRandom;

/**
 * Holds a module's FIPS 186 generator for the selector; new instances are wrapped the same way.
 */
final class FipsRandomWrapper implements SecureRandom {
    private final SecureRandom delegate;

    private FipsRandomWrapper(SecureRandom delegate) {
        this.delegate = delegate;
    }

    static SecureRandom wrap(SecureRandom random) {
        return new FipsRandomWrapper(random);
    }

    /**
     * Calls are serialised per wrapper. Instances from newInstance get their own wrapper and their
     * own lock.
     */
    public synchronized void nextBytes(byte[] bytes) {
        delegate.nextBytes(bytes);
    }

    public SecureRandom newInstance() {
        return wrap(delegate.newInstance());
    }
}
