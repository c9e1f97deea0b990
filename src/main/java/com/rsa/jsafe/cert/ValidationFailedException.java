package com.rsa.jsafe.cert;

/** Signals that a validation was made and failed. */
public class ValidationFailedException extends java.security.GeneralSecurityException {

    /**
     * A GeneralSecurityException, so code catching that also catches this.
     */
    public ValidationFailedException(String message) {
        super(message);
    }

    public ValidationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
