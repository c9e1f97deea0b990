package com.rsa.securidlib.ctf.exceptions;

import com.rsa.securidlib.exceptions.TokenImportFailureException;

/**
 * The CTF token can no longer be imported: its death date has passed.
 */
public class CtfExpiredDeathDateException extends TokenImportFailureException {
    private static final long serialVersionUID = 1L;

    /**
     * A TokenImportFailureException, so any import failure handler also catches this.
     */
    public CtfExpiredDeathDateException() {
        super();
    }
}
