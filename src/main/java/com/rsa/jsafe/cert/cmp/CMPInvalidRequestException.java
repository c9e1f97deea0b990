package com.rsa.jsafe.cert.cmp;

/** Signals that a CMP request message is not valid. */
public class CMPInvalidRequestException extends CMPException {

    /**
     * A subclass of CMPException, so a handler for CMPException also catches it.
     */
    public CMPInvalidRequestException(String message) {
        super(message);
    }
}
