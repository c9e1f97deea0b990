package com.rsa.ctkip.exceptions;

/**
 * The CT-KIP URL is not an http or https URL.
 */
public class CtkipInvalidUrlException extends CTKIPException {
    private static final long serialVersionUID = 1L;

    /**
     * No message is kept; callers tell a bad scheme from a bad length by type.
     */
    public CtkipInvalidUrlException() {
        super();
    }
}
