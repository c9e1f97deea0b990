package com.rsa.jsafe.provider;

/** Signals a failure of a hardware store. */
public class HardwareStoreException extends Exception {

    public HardwareStoreException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so the exception can be chained.
     */
    public HardwareStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
