package com.rsa.securidlib.exceptions;

/**
 * The PIN holds characters the token does not accept.
 */
public class InvalidPinException extends InvalidParameterException {
    private static final long serialVersionUID = 1L;

    /**
     * Any handler for InvalidParameterException also catches this.
     */
    public InvalidPinException() {
        super();
    }
}
