package com.rsa.jsafe.crypto;

import com.rsa.cryptoj.keys.FipsContextHolder;
import com.rsa.cryptoj.keys.FipsModuleLoader;
import com.rsa.cryptoj.keys.SecurityContext;
import com.rsa.jsafe.JSAFE_InvalidUseException;

/**
 * Library-wide settings: the FIPS 140 mode of the global context, and the result of the X9.31
 * key generation test.
 */
public final class CryptoJ {

    private static byte[][] x931TestResult;

    private CryptoJ() {
    }

    /**
     * Sets the mode of the global context: SecurityContext.MODE_FIPS140 (0), MODE_NON_FIPS140 (1)
     * or MODE_FIPS140_SSL (2). The FIPS140 modes need the FIPS140 module to be loaded.
     */
    public static synchronized void setMode(int mode) throws JSAFE_InvalidUseException {
        // Only MODE_NON_FIPS140 passes without the FIPS140 module. Every other value, including
        // unknown ones, needs the module to be loaded.
        if (mode != SecurityContext.MODE_NON_FIPS140 && !FipsModuleLoader.isFips140Mode()) {
            throw new JSAFE_InvalidUseException("FIPS140 module not loaded, cannot set mode "
                + mode + ".");
        }
        try {
            // The new context is derived from the current one. synchronized makes the read, derive
            // and write atomic between callers of setMode.
            FipsContextHolder.setContext(SecurityContext.derive(mode, FipsContextHolder.getContext()));
        } catch (SecurityException e) {
            // Only the message of the SecurityException is kept in the new exception.
            throw new JSAFE_InvalidUseException(e.getMessage());
        }
    }

    /**
     * Records the key values of the last X9.31 RSA key generation.
     */
    public static synchronized void setX931TestResult(byte[][] result) {
        // The array is stored as given, not copied.
        x931TestResult = result;
    }
}
