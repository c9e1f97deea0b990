package com.rsa.jsafe.cert;

/** Signals that a certificate request could not be built or decoded. */
public class CertRequestException extends Exception {

    public CertRequestException(String message) {
        super(message);
    }

    /**
     * Keeps the lower-level failure as the cause.
     */
    public CertRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
