/*
 * Computes the 32-byte SHA-256 digest of the input with a new MessageDigest on each call.
 */
package com.rsa.primitives;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 digest of a byte array (32 bytes).
 */
public final class Hasher {

    public final byte[] hash(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // A missing SHA-256 implementation becomes an unchecked exception, so callers declare
            // nothing.
            throw new IllegalStateException(e);
        }
    }
}
