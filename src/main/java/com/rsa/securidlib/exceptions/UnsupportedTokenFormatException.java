package com.rsa.securidlib.exceptions;

/**
 * The token's settings are not supported by this library.
 */
public class UnsupportedTokenFormatException extends SecurIDLibException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked through SecurIDLibException, so callers need not declare it.
     */
    public UnsupportedTokenFormatException() {
        super();
    }
}
