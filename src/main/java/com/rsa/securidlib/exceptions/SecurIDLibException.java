package com.rsa.securidlib.exceptions;

/**
 * Base class of every exception the library reports to its callers.
 */
public class SecurIDLibException extends RuntimeException {
    /**
     * It extends RuntimeException, so no subclass has to appear in throws clauses.
     */
    private static final long serialVersionUID = 1L;

    public SecurIDLibException() {
        super();
    }

    public SecurIDLibException(String message) {
        super(message);
    }
}
