package com.rsa.securidlib.ctf.exceptions;

import com.rsa.securidlib.exceptions.TokenImportFailureException;

/**
 * The password or device binding does not unlock the CTF token.
 */
public class CtfPasswordIncorrectException extends TokenImportFailureException {
    private static final long serialVersionUID = 1L;

    /**
     * A TokenImportFailureException, so any handler for import failures catches this too.
     */
    public CtfPasswordIncorrectException() {
        super();
    }
}
