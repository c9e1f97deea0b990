package com.rsa.jsafe;

/**
 * Thrown when a JSAFE object is used out of order, e.g. before it is initialized.
 */
public class JSAFE_InvalidUseException extends JSAFE_Exception {

    public JSAFE_InvalidUseException(String message) {
        super(message);
    }

    /**
     * Wraps a lower-level failure; the message is taken from the cause.
     */
    public JSAFE_InvalidUseException(Throwable cause) {
        super(cause);
    }
}
