/*
 * Pairs a module secret key with the PBE parameters it was made from and exposes them through the
 * JCE PBEKey interface. The password is read from the PasswordKey on each call. The algorithm name
 * is whatever the creating factory passed in.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.SecretKey;

import javax.crypto.interfaces.PBEKey;

public final class PbeSecretKey extends BaseSecretKey implements PBEKey {

    private final PasswordKey passwordKey;
    private final byte[] salt;
    private final int iterationCount;
    private final int keyLength;
    private final String algorithm;

    public PbeSecretKey(SecretKey secretKey, PasswordKey passwordKey, byte[] salt, int iterationCount, int keyLength, String algorithm) {
        super(secretKey);
        this.passwordKey = passwordKey;
        this.salt = salt;
        this.iterationCount = iterationCount;
        this.keyLength = keyLength;
        this.algorithm = algorithm;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public PasswordKey getPasswordKey() {
        return passwordKey;
    }

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public byte[] getEncoded() {
        // When the wrapped key is itself a PasswordKey, the encoding is the password converted to
        // bytes; a null or empty password gives null.
        if (key instanceof PasswordKey) {
            char[] chars = passwordKey.getPassword();
            return (chars == null || chars.length == 0) ? null : ByteUtil.toBytes(chars);
        }
        return super.getEncoded();
    }

    @Override
    public int getIterationCount() {
        return iterationCount;
    }

    @Override
    public char[] getPassword() {
        return passwordKey.getPassword();
    }

    @Override
    public byte[] getSalt() {
        // The constructor keeps the caller's array, but getSalt hands out a clone, so callers
        // cannot change the stored salt.
        return salt == null ? null : (byte[]) salt.clone();
    }
}
