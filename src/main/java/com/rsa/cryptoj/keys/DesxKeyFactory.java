/*
 * Secret-key factory that treats DESX keys as 24 bytes. getKeyBytes takes the base-class bytes,
 * rejects shorter ones and cuts longer ones to 24. checkKeyLength enforces the 24-byte minimum.
 * convertKeySpec returns a SecretKeySpec over the first 24 encoded bytes.
 */
package com.rsa.cryptoj.keys;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DesxKeyFactory extends AbstractSecretKeyFactory {

    public DesxKeyFactory(SecurityContext securityContext, List acceptableAlgs) {
        super("DESX", securityContext, acceptableAlgs, null);
    }

    @Override
    protected KeySpec convertKeySpec(SecretKey secretKey, Class keyClass) throws InvalidKeySpecException {
        // SecretKeySpec is the only target offered; other classes get null.
        if (keyClass != SecretKeySpec.class) {
            return null;
        }
        // A 32-byte encoding, for example, gives a spec over bytes 0 to 23 named DESX; fewer than
        // 24 bytes throws.
        byte[] bytes = secretKey.getEncoded();
        int i = 24;
        if (bytes.length < i) {
            throw new InvalidKeySpecException("Key material is shorter than 24 bytes.");
        }
        return new SecretKeySpec(bytes, 0, 24, "DESX");
    }

    @Override
    protected void checkKeyLength(byte[] bytes) throws InvalidKeyException {
        // Anything over 24 bytes passes here, matching the truncation in getKeyBytes.
        if (bytes.length < 24) {
            throw new InvalidKeyException("The specified key is invalid.");
        }
    }

    @Override
    protected byte[] getKeyBytes(KeySpec keySpec) throws InvalidKeySpecException {
        byte[] bytes = super.getKeyBytes(keySpec);
        if (bytes.length < 24) {
            throw new InvalidKeySpecException("Incorrect DESX key length.");
        } else if (bytes.length > 24) {
            // keep only the first 24 bytes of longer key material
            byte[] tmp = new byte[24];
            // With 30 input bytes, for example, bytes 24 to 29 are left out of the returned copy.
            System.arraycopy(bytes, 0, tmp, 0, 24);
            bytes = tmp;
        }
        return bytes;
    }
}
