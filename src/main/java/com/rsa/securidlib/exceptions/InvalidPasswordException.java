package com.rsa.securidlib.exceptions;

/**
 * The password does not match the stored password key.
 */
public class InvalidPasswordException extends SecurIDLibException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked through SecurIDLibException, so callers need not declare it.
     */
    public InvalidPasswordException() {
        super();
    }
}
