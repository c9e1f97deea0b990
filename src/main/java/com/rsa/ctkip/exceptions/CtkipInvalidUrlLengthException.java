package com.rsa.ctkip.exceptions;

/**
 * The CT-KIP URL is empty or longer than 1024 characters.
 */
public class CtkipInvalidUrlLengthException extends CTKIPException {
    private static final long serialVersionUID = 1L;

    /**
     * No message is kept, so the actual URL length is not reported.
     */
    public CtkipInvalidUrlLengthException() {
        super();
    }
}
