package com.rsa.jsafe.cms;

import java.security.PrivateKey;
import java.security.Provider;
import javax.crypto.SecretKey;

/**
 * The key a recipient decrypts the content-encryption key with: a private key (with the provider
 * of the cipher to use, or null), a secret key, or a password.
 */
public class KeyContainer {

    /**
     * Each constructor sets one key kind and leaves the others null. Arrays and keys are stored as
     * given.
     */
    private PrivateKey privateKey;
    private Provider cipherJceProvider;
    private SecretKey secretKey;
    private char[] password;

    public KeyContainer(PrivateKey privateKey, Provider cipherJceProvider) {
        this.privateKey = privateKey;
        this.cipherJceProvider = cipherJceProvider;
    }

    public KeyContainer(SecretKey secretKey) {
        this.secretKey = secretKey;
    }

    public KeyContainer(char[] password) {
        this.password = password;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public Provider getCipherJceProvider() {
        return cipherJceProvider;
    }

    public SecretKey getSecretKey() {
        return secretKey;
    }

    public char[] getPassword() {
        return password;
    }
}
