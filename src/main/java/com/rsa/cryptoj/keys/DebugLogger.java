package com.rsa.cryptoj.keys;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Debug trace of the path validation, revocation checking and CRL download code.
 * Messages go to the java.util.logging logger of this package at level FINE; callers
 * ask {@link #isEnabled()} before building a message.
 */
final class DebugLogger {
    /**
     * The logger is named after this package, so setting that logger's level to FINE turns the
     * trace on.
     */
    private static final Logger LOGGER = Logger.getLogger(DebugLogger.class.getPackage().getName());

    static boolean isEnabled() {
        return LOGGER.isLoggable(Level.FINE);
    }

    static boolean isDebugEnabled() {
        return isEnabled();
    }

    /**
     * log and debug both write at FINE, so isEnabled covers both.
     */
    void log(String message) {
        LOGGER.fine(message);
    }

    void debug(String message) {
        LOGGER.fine(message);
    }
}
