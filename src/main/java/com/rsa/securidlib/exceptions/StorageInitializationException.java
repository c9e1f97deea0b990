package com.rsa.securidlib.exceptions;

/**
 * The token storage could not be set up.
 */
public class StorageInitializationException extends SecurIDLibException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked through SecurIDLibException, so callers need not declare it.
     */
    public StorageInitializationException() {
        super();
    }
}
