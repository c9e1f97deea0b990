package com.rsa.securidlib.ctf.exceptions;

import com.rsa.securidlib.exceptions.TokenImportFailureException;

/**
 * The check value of the CTF string does not match: the string was mistyped.
 */
public class CtfTypoChecksumException extends TokenImportFailureException {
    private static final long serialVersionUID = 1L;

    /**
     * Extends TokenImportFailureException, so broad import failure handlers catch it as well.
     */
    public CtfTypoChecksumException() {
        super();
    }
}
