package com.rsa.jsafe.cert.cmp;

/** Signals a failure of a CMP exchange. */
public class CMPException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it.
     */
    public CMPException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString, or null when the cause is null.
     */
    public CMPException(Throwable cause) {
        super(cause);
    }

    public CMPException(String message, Throwable cause) {
        super(message, cause);
    }
}
