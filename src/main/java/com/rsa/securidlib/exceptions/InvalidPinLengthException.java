package com.rsa.securidlib.exceptions;

/**
 * The PIN is too short or too long.
 */
public class InvalidPinLengthException extends InvalidParameterException {
    private static final long serialVersionUID = 1L;

    /**
     * Any handler for InvalidParameterException also catches this.
     */
    public InvalidPinLengthException() {
        super();
    }
}
