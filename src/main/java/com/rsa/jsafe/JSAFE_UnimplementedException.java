package com.rsa.jsafe;

/**
 * Thrown when an algorithm, format or operation is not available on any of the devices.
 */
public class JSAFE_UnimplementedException extends JSAFE_Exception {

    /**
     * All three constructors pass straight through to JSAFE_Exception.
     */
    public JSAFE_UnimplementedException() {
        super();
    }

    public JSAFE_UnimplementedException(String message) {
        super(message);
    }

    public JSAFE_UnimplementedException(Throwable cause) {
        super(cause);
    }
}
