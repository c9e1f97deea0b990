package com.rsa.securidlib.exceptions;

/**
 * Data could not be decrypted or failed its integrity check.
 */
public class DecryptFailException extends SecurIDLibException {
    private static final long serialVersionUID = 1L;

    public DecryptFailException() {
        super();
    }

    /**
     * The message is optional, and the no-argument form leaves it null.
     */
    public DecryptFailException(String message) {
        super(message);
    }
}
