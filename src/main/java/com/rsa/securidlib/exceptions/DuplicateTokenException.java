package com.rsa.securidlib.exceptions;

/**
 * A token with the same serial number is already stored.
 */
public class DuplicateTokenException extends SecurIDLibException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked through SecurIDLibException, so callers need not declare it.
     */
    public DuplicateTokenException() {
        super();
    }
}
