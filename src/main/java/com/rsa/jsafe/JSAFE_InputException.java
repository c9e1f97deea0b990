package com.rsa.jsafe;

/**
 * Thrown when input or output buffers, offsets or lengths are invalid.
 */
public class JSAFE_InputException extends JSAFE_Exception {

    public JSAFE_InputException(String message) {
        super(message);
    }

    /**
     * Wraps a lower-level failure; the message is taken from the cause.
     */
    public JSAFE_InputException(Throwable cause) {
        super(cause);
    }
}
