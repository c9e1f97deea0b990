package com.rsa.cryptoj.keys;

/**
 * Argument checks shared by the TLS parameter specs.
 */
final class Checks {

    private Checks() {
    }

    /**
     * A TLS protocol version byte: 0 to 255.
     */
    static int checkVersion(int version) {
        // The range of one unsigned byte; the value comes back unchanged when it passes.
        if (version < 0 || version > 255) {
            throw new IllegalArgumentException("Version must be between 0 and 255");
        }
        return version;
    }

    static int requireNonNegative(int value) {
        // Zero is allowed.
        if (value < 0) {
            throw new IllegalArgumentException("Value must not be negative.");
        }
        return value;
    }
}
