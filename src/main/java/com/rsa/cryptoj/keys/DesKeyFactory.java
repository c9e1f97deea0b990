/*
 * Secret-key factory for single DES. checkKeyLength lets only 8-byte keys pass. DESKeySpec inputs
 * are read directly and other specs go to the base class. Keys convert back only to DESKeySpec.
 */
package com.rsa.cryptoj.keys;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.DESKeySpec;

public class DesKeyFactory extends AbstractSecretKeyFactory {

    public DesKeyFactory(SecurityContext securityContext, List acceptableAlgs) {
        super("DES", securityContext, acceptableAlgs, null);
    }

    @Override
    protected KeySpec convertKeySpec(SecretKey secretKey, Class keyClass) throws InvalidKeySpecException {
        // Any other requested class gets null rather than an exception.
        if (keyClass != DESKeySpec.class) {
            return null;
        }
        try {
            // DESKeySpec takes the first 8 bytes of the encoding; a shorter encoding makes its
            // constructor fail, and that failure is rethrown as InvalidKeySpecException.
            return new DESKeySpec(secretKey.getEncoded());
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException("Key material is shorter than 8 bytes.");
        }
    }

    @Override
    protected void checkKeyLength(byte[] bytes) throws InvalidKeyException {
        if (bytes.length != 8) {
            throw new InvalidKeyException("The specified key is invalid.");
        }
    }

    @Override
    protected byte[] getKeyBytes(KeySpec keySpec) throws InvalidKeySpecException {
        if ((keySpec instanceof DESKeySpec)) {
            DESKeySpec desSpec = (DESKeySpec) keySpec;
            return desSpec.getKey();
        }
        return super.getKeyBytes(keySpec);
    }
}
