package com.rsa.jsafe;

/**
 * Base of the checked exceptions thrown by the JSAFE_* classes.
 */
public class JSAFE_Exception extends Exception {

    public JSAFE_Exception() {
        super();
    }

    public JSAFE_Exception(String message) {
        super(message);
    }

    /**
     * Keeps the cause; the message is taken from the cause's toString.
     */
    public JSAFE_Exception(Throwable cause) {
        super(cause);
    }
}
