/*
 * Unchecked CryptoException subtype, built from a message alone, with no cause.
 */
package com.rsa.crypto;

public class InvalidAlgorithmParameterException extends CryptoException {
    public InvalidAlgorithmParameterException(String message) {
        super(message);
    }
}
