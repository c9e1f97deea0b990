package com.rsa.crypto;

/**
 * Unchecked, like CryptoException, unlike the checked java.security.NoSuchAlgorithmException.
 */
public class NoSuchAlgorithmException extends CryptoException {
    public NoSuchAlgorithmException(String message) {
        super(message);
    }
}
