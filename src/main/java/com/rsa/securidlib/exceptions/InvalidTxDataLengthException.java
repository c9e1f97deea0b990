package com.rsa.securidlib.exceptions;

/**
 * The transaction data is too long.
 */
public class InvalidTxDataLengthException extends InvalidParameterException {
    private static final long serialVersionUID = 1L;

    /**
     * Any handler for InvalidParameterException also catches this.
     */
    public InvalidTxDataLengthException() {
        super();
    }
}
