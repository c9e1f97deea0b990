package com.rsa.crypto;

/**
 * The base of the crypto module's exceptions; unchecked.
 */
public class CryptoException extends RuntimeException {
    public CryptoException(String message) {
        super(message);
    }
}
