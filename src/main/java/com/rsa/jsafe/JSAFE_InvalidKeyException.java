package com.rsa.jsafe;

/**
 * Thrown when a key or its data does not suit the operation.
 */
public class JSAFE_InvalidKeyException extends JSAFE_Exception {

    public JSAFE_InvalidKeyException(String message) {
        super(message);
    }

    /**
     * Wraps a lower-level failure; the message is taken from the cause.
     */
    public JSAFE_InvalidKeyException(Throwable cause) {
        super(cause);
    }
}
