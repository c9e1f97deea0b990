package com.rsa.keys.errors;

/**
 * Thrown when key material can't be made or wiped.
 */
public class KeyException extends Exception {
    /**
     * Checked exception: callers must catch or declare it.
     */
    public KeyException() {
        super();
    }

    public KeyException(String message) {
        super(message);
    }
}
