package com.rsa.jsafe.crl;

/** Signals that a CRL could not be created. */
public class CRLCreationException extends Exception {

    public CRLCreationException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString.
     */
    public CRLCreationException(Throwable cause) {
        super(cause);
    }

    public CRLCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
