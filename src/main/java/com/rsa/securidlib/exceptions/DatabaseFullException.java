package com.rsa.securidlib.exceptions;

/**
 * The library already holds the maximum number of tokens.
 */
public class DatabaseFullException extends SecurIDLibException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked through SecurIDLibException, so callers need not declare it.
     */
    public DatabaseFullException() {
        super();
    }
}
