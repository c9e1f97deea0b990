package com.rsa.securidlib.exceptions;

/**
 * Stored token data could not be read back.
 */
public class DeserializationException extends SecurIDLibException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked through SecurIDLibException, so callers need not declare it.
     */
    public DeserializationException() {
        super();
    }
}
