package com.rsa.securidlib.exceptions;

/**
 * The token has passed its expiration date.
 */
public class ExpiredTokenException extends SecurIDLibException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked through SecurIDLibException, so callers need not declare it.
     */
    public ExpiredTokenException() {
        super();
    }
}
