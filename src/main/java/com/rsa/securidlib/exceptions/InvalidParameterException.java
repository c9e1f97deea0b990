package com.rsa.securidlib.exceptions;

/**
 * An argument is missing or out of range.
 */
public class InvalidParameterException extends SecurIDLibException {
    private static final long serialVersionUID = 1L;

    /**
     * Its subclasses cover PIN and data length problems, so catching this catches those as well.
     */
    public InvalidParameterException() {
        super();
    }
}
