package com.rsa.crypto;

public interface PasswordKey extends SecretKey {
    /**
     * A char[] can be overwritten after use, which a String cannot.
     */
    char[] getPassword();
}
