package com.rsa.securidlib.ctf.exceptions;

import com.rsa.securidlib.exceptions.TokenImportFailureException;

/**
 * The CTF string does not have the layout of a CTF token.
 */
public class InvalidCtfFormatException extends TokenImportFailureException {
    private static final long serialVersionUID = 1L;

    /**
     * A TokenImportFailureException, so import failure handlers also catch this.
     */
    public InvalidCtfFormatException() {
        super();
    }
}
