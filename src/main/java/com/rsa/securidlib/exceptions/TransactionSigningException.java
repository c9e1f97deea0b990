/*
 * Unchecked SecurIDLibException for a transaction that could not be signed, built either bare or
 * with a detail message.
 */
package com.rsa.securidlib.exceptions;

/**
 * A transaction could not be signed.
 */
public class TransactionSigningException extends SecurIDLibException {
    private static final long serialVersionUID = 1L;

    public TransactionSigningException() {
        super();
    }

    public TransactionSigningException(String message) {
        super(message);
    }
}
