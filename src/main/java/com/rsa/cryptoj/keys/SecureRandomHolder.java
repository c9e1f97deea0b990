package com.rsa.cryptoj.keys;

import com.rsa.crypto.EntropySource;

import java.security.SecureRandom;

/**
 * A holder for the default SecureRandom for RSA objects.
 * The default can be overridden with your own SecureRandom implementation.
 */
public final class SecureRandomHolder {

    /**
     * Get the SecureRandom currently held by this holder.
     * Guaranteed not to be null.
     *
     * @return The held SecureRandom.
     */
    public static synchronized SecureRandom getSecureRandom() {
        // Never null: the field is set at class initialization, and the setter ignores null.
        return secureRandom;
    }

    /**
     * Set the SecureRandom held by this holder.
     * If the SecureRandom is null, nothing is done.
     *
     * @param random The new SecureRandom to store.
     * @param useGenerateSeed Whether entropy is taken with generateSeed rather than nextBytes.
     */
    public static synchronized void setSecureRandom(SecureRandom random, boolean useGenerateSeed) {
        // Null is ignored, so the previously held instance stays in place.
        if (random == null) return;

        SecureRandomHolder.secureRandom = random;
        entropySource = new SecureRandomEntropySource(random, useGenerateSeed);

        // The native configuration is updated only when the native module is loaded; otherwise
        // only the Java configuration gets the new source.
        ModuleRegistry.getJavaConfig().setEntropySource(entropySource);

        if (FipsModuleLoader.isNativeLoaded()) {
            ModuleRegistry.getNativeConfig().setEntropySource(entropySource);
        }
    }

    /**
     * Private constructor - just a holder.
     */
    private SecureRandomHolder() {
    }

    /**
     * The entropySource field must be initialized before secureRandom, which is built from it.
     */
    private static EntropySource entropySource = EntropySources.getDefault();
    private static SecureRandom secureRandom = new EntropySecureRandom(entropySource);
}
