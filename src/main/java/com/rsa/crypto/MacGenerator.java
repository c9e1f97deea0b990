/*
 * Uses the platform JCE Mac with a fresh instance for each call, so calls share no state. Any
 * GeneralSecurityException is rethrown as an unchecked CryptoException that keeps only its
 * message.
 */
package com.rsa.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Computes the 32-byte HMAC-SHA256 of data under a key.
 */
public class MacGenerator {
    public byte[] generate(byte[] data, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e.getMessage());
        }
    }
}
