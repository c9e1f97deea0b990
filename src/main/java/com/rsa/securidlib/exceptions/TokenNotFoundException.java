package com.rsa.securidlib.exceptions;

/**
 * No token with the given serial number is stored.
 */
public class TokenNotFoundException extends SecurIDLibException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked through SecurIDLibException, so callers need not declare it.
     */
    public TokenNotFoundException() {
        super();
    }
}
