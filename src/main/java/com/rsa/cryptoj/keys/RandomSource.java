package com.rsa.cryptoj.keys;

import com.rsa.crypto.SecureRandom;

/**
 * The library's default random generators: the module generator named by the default random
 * setting (com.rsa.crypto.default.random, CTRDRBG128 unless set) on the context's default device.
 */
public final class RandomSource {

    private RandomSource() {
    }

    public static SecureRandom forContext(SecurityContext context) {
        return CryptoModuleFactory.getDefaultModule(context).newSecureRandom(FipsModuleLoader.getDefaultRandomConfig());
    }

    public static SecureRandom getPrimarySource(SecurityContext context) {
        return forContext(context);
    }

    /**
     * The library's entropy holder, as seeds are drawn from it.
     */
    public static SecureRandom getSecondarySource(SecurityContext context) {
        // Ignores context and wraps the shared SecureRandomHolder generator rather than a module
        // one.
        return new RandomSourceFactory(SecureRandomHolder.getSecureRandom());
    }

    /**
     * forConfig, secureRandom and getSecureRandom, like getPrimarySource, are other names for
     * forContext and give the same kind of generator.
     */
    public static SecureRandom forConfig(SecurityContext context) {
        return forContext(context);
    }

    public static SecureRandom secureRandom(SecurityContext context) {
        return forContext(context);
    }

    public static SecureRandom getSecureRandom(SecurityContext context) {
        return forContext(context);
    }

    // The global context
    public static SecureRandom getDefault() {
        // Uses the context held by FipsContextHolder, not one passed in.
        return forContext(FipsContextHolder.getContext());
    }

    public static SecureRandom getRandom() {
        return getDefault();
    }
}
