package com.rsa.securidlib.exceptions;

/**
 * The transaction data payload is too long.
 */
public class InvalidTdpLengthException extends InvalidParameterException {
    private static final long serialVersionUID = 1L;

    /**
     * Any handler for InvalidParameterException also catches this.
     */
    public InvalidTdpLengthException() {
        super();
    }
}
