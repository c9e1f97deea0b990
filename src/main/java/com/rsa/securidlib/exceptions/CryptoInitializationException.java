package com.rsa.securidlib.exceptions;

/**
 * The crypto provider could not be set up or is not ready.
 */
public class CryptoInitializationException extends SecurIDLibException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked through SecurIDLibException, so callers need not declare it.
     */
    public CryptoInitializationException() {
        super();
    }
}
