/*
 * Unchecked CryptoException subtype that carries only a message and no cause.
 */
package com.rsa.crypto;

public class BadPaddingException extends CryptoException {
    public BadPaddingException(String message) {
        super(message);
    }
}
