package com.rsa.securidlib.exceptions;

/**
 * The token does not support the requested operation.
 */
public class InvalidTokenOperationException extends SecurIDLibException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked through SecurIDLibException, so callers need not declare it.
     */
    public InvalidTokenOperationException() {
        super();
    }
}
