/*
 * Encrypts exactly one 16-byte block with a 16-byte AES key, using a cipher cached per thread by
 * AesBlockCipher$1. If that thread's cipher could not be created, the error stored in
 * lastCipherError is rethrown. Every failure leaves as an undeclared library exception:
 * ImportException for null input, ParseException2 for wrong lengths, ValidationException for the
 * named JCE errors and ConfigException for anything else.
 */
package com.rsa.securidlib.crypto;

import com.rsa.securidlib.errors.ConfigException;
import com.rsa.securidlib.errors.ImportException;
import com.rsa.securidlib.errors.ParseException2;
import com.rsa.securidlib.errors.ValidationException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

final class AesBlockCipher {
    /**
     * Shared by all threads and written by AesBlockCipher$1 when a cipher cannot be created, so it
     * may hold an error raised on another thread.
     */
    static Exception lastCipherError;
    private static ThreadLocal cipherHolder = new AesBlockCipher$1();

    public static byte[] aesEncryptBlock(byte[] input, byte[] key) {
        if (input == null || key == null) {
            throw sneakyThrow(new ImportException("Invalid buffer (null)"));
        } else if (16 == input.length && 16 == key.length) {
            Cipher cipher = null;
            try {
                cipher = (Cipher) cipherHolder.get();
                if (cipher != null) {
                    // Mode 1 is Cipher.ENCRYPT_MODE; ECB without padding relies on the exact
                    // 16-byte block checked above.
                    cipher.init(1, new SecretKeySpec(key, "AES"));
                    return cipher.doFinal(input);
                }
                Exception e = lastCipherError;
                if (e == null) {
                    e = new ValidationException("Unknown Cipher exception");
                }
                // Thrown into the catch clauses below, so a missing cipher is reported through the
                // same mapping as a failed encryption.
                throw e;
            } catch (IllegalStateException e) {
                throw sneakyThrow(new ValidationException("IllegalStateException"));
            } catch (IllegalBlockSizeException e) {
                throw sneakyThrow(new ValidationException("IllegalBlockSizeException"));
            } catch (BadPaddingException e) {
                throw sneakyThrow(new ValidationException("TcgenCryptoException"));
            } catch (NoSuchPaddingException e) {
                throw sneakyThrow(new ValidationException("NoSuchPaddingException"));
            } catch (NoSuchAlgorithmException e) {
                throw sneakyThrow(new ValidationException("NoSuchAlgorithmException"));
            } catch (InvalidKeyException e) {
                throw sneakyThrow(new ValidationException("InvalidKeyException"));
            } catch (Exception sre) {
                throw sneakyThrow(new ConfigException("Unknown exception: class: " + sre.getClass().getName() + " message: " + sre.getMessage()));
            }
        } else {
            throw sneakyThrow(new ParseException2("Invalid buffer length"));
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
