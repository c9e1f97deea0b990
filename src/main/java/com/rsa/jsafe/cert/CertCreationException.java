package com.rsa.jsafe.cert;

/** Signals that a certificate could not be created. */
public class CertCreationException extends Exception {

    /**
     * Message only; no cause can be attached.
     */
    public CertCreationException(String message) {
        super(message);
    }
}
