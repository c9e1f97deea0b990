package com.rsa.crypto;

public interface SecretKey extends Key {
    /**
     * This package's SecretKey, not the javax.crypto.SecretKey the keys package uses.
     */
    byte[] getKeyData();
}
