package com.rsa.crypto;

public interface PrivateKey extends Key {
    /**
     * Unlike PublicKey.isValid, this check takes no random source.
     */
    boolean isValid();
}
