package com.rsa.securidlib.exceptions;

/**
 * The token is bound to another device.
 */
public class InvalidDeviceBindingException extends SecurIDLibException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked through SecurIDLibException, so callers need not declare it.
     */
    public InvalidDeviceBindingException() {
        super();
    }
}
