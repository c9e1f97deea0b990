package com.rsa.primitives;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a payload encrypted with AES in CBC mode with PKCS#5 padding; the
 * key length (16, 24 or 32 bytes) selects AES-128, -192 or -256.
 */
public final class PayloadCipher {

    public final byte[] decrypt(byte[] cipherText, byte[] iv, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Only the first 16 bytes of iv are used. A shorter iv throws
            // IllegalArgumentException, which the catch below does not wrap.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv, 0, 16));
            return cipher.doFinal(cipherText);
        } catch (GeneralSecurityException e) {
            // A wrong key length or bad padding arrives here as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
