/*
 * Secret-key factory for triple-DES keys. Incoming specs go through getKeyBytes, which accepts a
 * DESedeKeySpec, or a SecretKeySpec named DESede of 8, 16 or 24 bytes. checkKeyLength then narrows
 * the accepted sizes to 16 or 24 bytes. convertKeySpec works the other way and turns a key back
 * into a DESedeKeySpec. No crypto module is passed to the base.
 */
package com.rsa.cryptoj.keys;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class DesEdeKeyFactory extends AbstractSecretKeyFactory {

    public DesEdeKeyFactory(SecurityContext securityContext, List acceptableAlgs) {
        super("DESede", securityContext, acceptableAlgs, null);
    }

    @Override
    protected KeySpec convertKeySpec(SecretKey secretKey, Class keyClass) throws InvalidKeySpecException {
        // Any other requested class returns null rather than throwing.
        if (keyClass != DESedeKeySpec.class) {
            return null;
        }
        try {
            return new DESedeKeySpec(secretKey.getEncoded());
        } catch (InvalidKeyException e) {
            // The InvalidKeyException from the JDK constructor is rethrown as the spec exception
            // this method declares.
            throw new InvalidKeySpecException("Key material is shorter than 8 bytes.");
        }
    }

    @Override
    protected void checkKeyLength(byte[] bytes) throws InvalidKeyException {
        // An 8-byte single-DES key passes getKeyBytes but fails this check.
        if (bytes.length != 24 && bytes.length != 16) {
            throw new InvalidKeyException("The specified key is invalid.");
        }
    }

    @Override
    protected byte[] getKeyBytes(KeySpec keySpec) throws InvalidKeySpecException {
        if (keySpec instanceof DESedeKeySpec) {
            DESedeKeySpec desEdeSpec = (DESedeKeySpec) keySpec;
            return desEdeSpec.getKey();
        } else if (keySpec instanceof SecretKeySpec) {
            SecretKeySpec secretKeySpec = (SecretKeySpec) keySpec;
            // The name must match exactly, so a SecretKeySpec named "DES" falls through to the
            // exception below.
            if (secretKeySpec.getAlgorithm().equals("DESede")) {
                byte[] bytes = secretKeySpec.getEncoded();
                int len = bytes.length;
                if (len == 8 || len == 16 || len == 24) {
                    return bytes;
                }
            }
        }
        throw new InvalidKeySpecException("The specified key is invalid.");
    }
}
