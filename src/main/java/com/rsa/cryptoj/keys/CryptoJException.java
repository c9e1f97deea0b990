package com.rsa.cryptoj.keys;

/**
 * Thrown for an invalid use of the library: a bad setting, device name or encoding.
 */
public class CryptoJException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it.
     */
    public CryptoJException(String message) {
        super(message);
    }
}
