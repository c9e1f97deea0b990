package com.rsa.securidlib.exceptions;

/**
 * The token could not be imported.
 */
public class TokenImportFailureException extends SecurIDLibException {
    private static final long serialVersionUID = 1L;

    /**
     * The CTF import exceptions extend this, so one handler covers them all.
     */
    public TokenImportFailureException() {
        super();
    }
}
