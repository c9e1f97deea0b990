package com.rsa.ctkip.exceptions;

/**
 * The activation code is empty or longer than 40 characters.
 */
public class CtkipInvalidActivationCodeLengthException extends CTKIPException {
    /**
     * Kept at 1, matching the other exceptions of this package.
     */
    private static final long serialVersionUID = 1L;

    /**
     * No message is kept, so the rejected code length is not reported.
     */
    public CtkipInvalidActivationCodeLengthException() {
        super();
    }
}
