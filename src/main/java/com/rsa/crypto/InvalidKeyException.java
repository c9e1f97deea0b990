/*
 * Unchecked CryptoException subtype; its only constructor takes a message.
 */
package com.rsa.crypto;

public class InvalidKeyException extends CryptoException {
    public InvalidKeyException(String message) {
        super(message);
    }
}
