package com.rsa.securidlib.exceptions;

/**
 * Token data could not be written for storage.
 */
public class SerializationException extends SecurIDLibException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked through SecurIDLibException, so callers need not declare it.
     */
    public SerializationException() {
        super();
    }
}
