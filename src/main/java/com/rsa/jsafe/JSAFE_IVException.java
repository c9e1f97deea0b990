package com.rsa.jsafe;

/**
 * Thrown when an initialization vector is missing or invalid.
 */
public class JSAFE_IVException extends JSAFE_Exception {

    /**
     * Only a message constructor; no cause can be attached.
     */
    public JSAFE_IVException(String message) {
        super(message);
    }
}
