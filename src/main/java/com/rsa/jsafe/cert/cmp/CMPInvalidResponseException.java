package com.rsa.jsafe.cert.cmp;

/** Signals that a CMP response message is not valid. */
public class CMPInvalidResponseException extends CMPException {

    public CMPInvalidResponseException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying error as the cause, next to the message.
     */
    public CMPInvalidResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
