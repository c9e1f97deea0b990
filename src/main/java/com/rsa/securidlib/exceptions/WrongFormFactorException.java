package com.rsa.securidlib.exceptions;

/**
 * The token was issued for another form factor.
 */
public class WrongFormFactorException extends SecurIDLibException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked through SecurIDLibException, so callers need not declare it.
     */
    public WrongFormFactorException() {
        super();
    }
}
