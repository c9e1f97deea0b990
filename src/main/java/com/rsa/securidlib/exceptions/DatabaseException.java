package com.rsa.securidlib.exceptions;

/**
 * The token database could not be opened, read or written.
 */
public class DatabaseException extends SecurIDLibException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked through SecurIDLibException, so callers need not declare it.
     */
    public DatabaseException() {
        super();
    }
}
