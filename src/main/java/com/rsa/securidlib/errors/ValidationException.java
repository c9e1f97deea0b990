package com.rsa.securidlib.errors;

/**
 * Signals failed validation. The detail message is optional.
 */
public final class ValidationException extends SecurIdException {

    /** Create a ValidationException with no detail message. */
    public ValidationException() {
        super();
    }

    /**
     * Create a ValidationException with a detail message.
     *
     * @param message description of the validation failure
     */
    public ValidationException(String message) {
        super(message);
    }
}
