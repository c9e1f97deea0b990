/*
 * Password-based factory for the PBE names supplied by subclasses. engineGenerateSecret wraps a
 * PBEKeySpec's password through ModuleSelector and returns a PbeSecretKey that carries the spec's
 * salt, iteration count and key length. convertKeySpec rebuilds only a PBEKeySpec holding a
 * password, made from a key's encoded bytes.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.PasswordKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;

public class PbeKeyFactory extends AbstractSecretKeyFactory {

    public PbeKeyFactory(String algorithm, SecurityContext securityContext, List acceptableAlgs) {
        super(algorithm, securityContext, acceptableAlgs, null);
    }

    @Override
    protected KeySpec convertKeySpec(SecretKey secretKey, Class keyClass) throws InvalidKeySpecException {
        // Any class other than PBEKeySpec throws rather than returning null.
        if (keyClass != PBEKeySpec.class) {
            throw new InvalidKeySpecException("The specified key spec is invalid.");
        }
        char[] pass = ByteUtil.toChars(secretKey.getEncoded());
        return new PBEKeySpec(pass);
    }

    @Override
    public SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        if (!(keySpec instanceof PBEKeySpec)) {
            throw new InvalidKeySpecException("The specified key is invalid.");
        }
        PBEKeySpec pbeKeySpec = (PBEKeySpec) keySpec;
        char[] password = pbeKeySpec.getPassword();
        byte[] salt = pbeKeySpec.getSalt();
        int iterationCount = pbeKeySpec.getIterationCount();
        int keyLength = pbeKeySpec.getKeyLength();
        // The PasswordKey is passed twice: once as the key the base class wraps, and once as the
        // password the result reports.
        PasswordKey pwKey = ModuleSelector.getPasswordKey(password, 0, password.length, provider, deviceTypes);
        return new PbeSecretKey(pwKey, pwKey, salt, iterationCount, keyLength, algorithm);
    }
}
