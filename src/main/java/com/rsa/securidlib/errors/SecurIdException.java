package com.rsa.securidlib.errors;

/**
 * Base class of the SDK's internal exceptions.
 */
public class SecurIdException extends Exception {

    /** Create an exception with no detail message. */
    public SecurIdException() {
        // A checked exception, so every subclass must be caught or declared by callers.
        super();
    }

    /**
     * Create an exception with a detail message.
     *
     * @param msg human-readable description of the error
     */
    public SecurIdException(String msg) {
        super(msg);
    }
}
