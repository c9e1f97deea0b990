package com.rsa.crypto;

public interface PublicKey extends Key {
    /**
     * The random source is this package's SecureRandom, not java.security's.
     */
    boolean isValid(SecureRandom random);
}
