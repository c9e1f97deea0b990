package com.rsa.jsafe.cert;

/** Signals that a request holds too little to be validated. */
public class InsufficientValidationInfoException extends Exception {

    /**
     * Declared by both CertRequest.validateRequest forms.
     */
    public InsufficientValidationInfoException(String message) {
        super(message);
    }
}
