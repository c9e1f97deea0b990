/*
 * Unchecked CryptoException subtype that carries only a message string.
 */
package com.rsa.crypto;

public class IllegalBlockSizeException extends CryptoException {
    public IllegalBlockSizeException(String message) {
        super(message);
    }
}
