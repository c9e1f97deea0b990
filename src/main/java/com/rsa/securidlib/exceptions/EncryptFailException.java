package com.rsa.securidlib.exceptions;

/**
 * Data could not be encrypted.
 */
public class EncryptFailException extends SecurIDLibException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked through SecurIDLibException, so callers need not declare it.
     */
    public EncryptFailException() {
        super();
    }
}
