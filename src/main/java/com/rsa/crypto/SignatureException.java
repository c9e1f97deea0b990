package com.rsa.crypto;

/**
 * Unchecked through CryptoException, unlike the checked java.security.SignatureException.
 */
public class SignatureException extends CryptoException {
    public SignatureException(String message) {
        super(message);
    }
}
