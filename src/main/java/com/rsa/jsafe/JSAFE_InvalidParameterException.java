package com.rsa.jsafe;

/**
 * Thrown when an algorithm parameter or name is invalid.
 */
public class JSAFE_InvalidParameterException extends JSAFE_Exception {

    public JSAFE_InvalidParameterException(String message) {
        super(message);
    }

    /**
     * Wraps a lower-level failure; the message is taken from the cause.
     */
    public JSAFE_InvalidParameterException(Throwable cause) {
        super(cause);
    }
}
