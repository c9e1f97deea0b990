/*
 * Derives a key with PBKDF2 over SHA-256 and 1000 iterations through JSAFE_SecretKey; the
 * algorithm name is the prefix followed by the iteration count.
 */
package com.rsa.securidlib.ctf;

import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.nio.ByteBuffer;

public final class KeyDeriver {
    private final int iterations = 1000;

    private final String algorithmPrefix = "PBKDF2/SHA256/PKCS5V2PBE-";

    private final String provider = "Java";

    /**
     * A null salt throws InvalidParameterException. A null password fails later and becomes
     * EncryptFailException, and JSAFE parameter errors map to InvalidParameterException.
     */
    public final byte[] deriveKey(byte[] cryptoSalt, byte[] plainPassword) throws EncryptFailException, InvalidParameterException {
        if (cryptoSalt == null) {
            throw new InvalidParameterException();
        }
        JSAFE_SecretKey secretKey;
        try {
            secretKey = JSAFE_SecretKey.getInstance(this.algorithmPrefix + this.iterations, this.provider);
        } catch (JSAFE_InvalidParameterException jipe2) {
            throw new InvalidParameterException();
        } catch (Exception e2) {
            throw new EncryptFailException();
        }
        try {
            DebugLog.getInstance();
            new StringBuilder("pwd length: ").append(plainPassword.length);
            // The bytes are read as big-endian UTF-16, two bytes per char, and an odd last byte is
            // dropped; e.g. a 44-byte buffer gives 22 chars.
            char[] charPwd = ByteBuffer.wrap(plainPassword).asCharBuffer().toString().toCharArray();
            DebugLog.getInstance();
            new StringBuilder("charsPwd2 length: ").append(charPwd.length);
            secretKey.setPassword(charPwd, 0, charPwd.length);
            secretKey.setSalt(cryptoSalt, 0, cryptoSalt.length);
            secretKey.generateInit(new int[]{256}, null);
            secretKey.generate();
            byte[] derivedKey = secretKey.getKeyData()[0];
            DebugLog.getInstance();
            DebugLog.getInstance();
            return derivedKey;
        } catch (JSAFE_InvalidParameterException jipe) {
            throw new InvalidParameterException();
        } catch (Exception e) {
            throw new EncryptFailException();
        } finally {
            // Runs on success and failure alike, after getKeyData has produced the returned array.
            secretKey.clearSensitiveData();
        }
    }
}
