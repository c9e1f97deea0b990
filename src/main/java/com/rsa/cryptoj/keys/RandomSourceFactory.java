package com.rsa.cryptoj.keys;

import com.rsa.crypto.SecureRandom;

/**
 * Hands a JCE random source to the module as a {@link com.rsa.crypto.SecureRandom}. A null source
 * gives the context's default random generator.
 */
public class RandomSourceFactory implements SecureRandom {

    protected final java.security.SecureRandom random;

    protected RandomSourceFactory(java.security.SecureRandom random) {
        this.random = random;
    }

    public void nextBytes(byte[] bytes) {
        // No locking here. Calls go straight to the wrapped JCE generator.
        random.nextBytes(bytes);
    }

    /**
     * The wrapped JCE source is shared, so the same object serves.
     */
    public SecureRandom newInstance() {
        return this;
    }

    public static SecureRandom create(java.security.SecureRandom random, SecurityContext context) {
        // A null random yields a module generator, not a wrapper, so newInstance then follows that
        // generator's rules.
        return (random == null) ? RandomSource.forContext(context) : new RandomSourceFactory(random);
    }

    public static SecureRandom adapt(java.security.SecureRandom random, SecurityContext context) {
        // adapt, resolve, toCryptoRandom and toSecureRandom all behave exactly as create.
        return create(random, context);
    }

    public static SecureRandom resolve(java.security.SecureRandom random, SecurityContext context) {
        return create(random, context);
    }

    public static SecureRandom toCryptoRandom(java.security.SecureRandom random, SecurityContext context) {
        return create(random, context);
    }

    public static SecureRandom toSecureRandom(java.security.SecureRandom random, SecurityContext context) {
        return create(random, context);
    }
}
