package com.rsa.jsafe;

/**
 * Thrown when padding is missing or malformed.
 */
public class JSAFE_PaddingException extends JSAFE_Exception {

    public JSAFE_PaddingException(String message) {
        super(message);
    }

    /**
     * Wraps a lower-level failure; the message is taken from the cause.
     */
    public JSAFE_PaddingException(Throwable cause) {
        super(cause);
    }
}
