/*
 * Wraps two AES ciphers from the JsafeJCE provider behind the BlockCipher interface: initialize
 * keys both with the same key, mode, padding and IV, and after that encrypt and decrypt each run
 * one complete doFinal on their own cipher.
 */
package com.rsa.securidlib.android.crypto.aes;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.sdtid.BlockCipher;
import com.rsa.securidlib.sdtid.CipherFactory.CipherMode;
import com.rsa.securidlib.sdtid.CipherFactory.Padding;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES BlockCipher over a pair of JsafeJCE ciphers, one per direction.
 */
public final class AesBlockCipher implements BlockCipher {

    /**
     * Both stay null until initialize runs, so calling encrypt or decrypt before it fails with a
     * NullPointerException.
     */
    Cipher encryptCipher;
    Cipher decryptCipher;

    /**
     * Initializes both ciphers with the key, mode (CTR or CBC), padding and IV.
     */
    final void initialize(byte[] key, CipherMode mode, Padding padding, byte[] iv) {
        String transformation = "AES/" + mode.toString() + "/" + padding.toString();
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        try {
            encryptCipher = Cipher.getInstance(transformation, "JsafeJCE");
            decryptCipher = Cipher.getInstance(transformation, "JsafeJCE");
            encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
            decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
        } catch (GeneralSecurityException e) {
            // A setup failure in either direction is reported as EncryptFailException.
            throw new EncryptFailException();
        }
    }

    @Override
    public final byte[] encrypt(byte[] data) throws EncryptFailException {
        try {
            // doFinal returns the cipher to its initialized state, so each call is independent and
            // starts again from the IV given to initialize.
            return encryptCipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new EncryptFailException();
        }
    }

    @Override
    public final byte[] decrypt(byte[] data) throws DecryptFailException {
        try {
            return decryptCipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new DecryptFailException();
        }
    }
}
