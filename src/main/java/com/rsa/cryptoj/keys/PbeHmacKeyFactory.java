/*
 * Password-based factory for the PBE-with-HMAC names set by its subclasses. engineGenerateSecret
 * copies the password, salt, iteration count and key length out of a PBEKeySpec, wraps the
 * password through ModuleSelector and returns a PbeSecretKey holding them. engineGetKeySpec does
 * the reverse for PbeSecretKey inputs. convertKeySpec builds a PBEKeySpec holding only a password,
 * made from a key's encoded bytes.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.PasswordKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;

public class PbeHmacKeyFactory extends AbstractSecretKeyFactory {

    public PbeHmacKeyFactory(String algorithm, SecurityContext securityContext, List acceptableAlgs) {
        super(algorithm, securityContext, acceptableAlgs, null);
    }

    @Override
    protected KeySpec convertKeySpec(SecretKey secretKey, Class keyClass) throws InvalidKeySpecException {
        // An unsupported class throws here instead of returning null.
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
        // PBEKeySpec reports a null salt and a zero iteration count and key length when they were
        // not given, and these values pass through unchanged.
        byte[] salt = pbeKeySpec.getSalt();
        int iterationCount = pbeKeySpec.getIterationCount();
        int keyLength = pbeKeySpec.getKeyLength();
        // The same PasswordKey serves as both the wrapped key material and the password source of
        // the result.
        PasswordKey pwKey = ModuleSelector.getPasswordKey(password, 0, password.length, provider, deviceTypes);
        return new PbeSecretKey(pwKey, pwKey, salt, iterationCount, keyLength, algorithm);
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey secretKey, Class keyclass)
            throws InvalidKeySpecException {
        // Null arguments, a class other than PBEKeySpec, and keys that are not PbeSecretKey are
        // each rejected with InvalidKeySpecException.
        if (secretKey == null || keyclass == null)
            throw new InvalidKeySpecException("key or keySpec class is null");
        if (keyclass != PBEKeySpec.class) {
            throw new InvalidKeySpecException("Only javax.crypto.spec.PBEKeySpec supported");
        }
        if (!(secretKey instanceof PbeSecretKey))
            throw new InvalidKeySpecException("Only JsafeJCE KDF keys supported.");
        PbeSecretKey kdfKey = (PbeSecretKey) secretKey;

        char[] password = kdfKey.getPasswordKey().getPassword();
        byte[] salt = kdfKey.getSalt();
        int iterationCount = kdfKey.getIterationCount();
        int keyLength = kdfKey.getKeyLength();
        // The rebuilt spec holds the parameters the key has: a key made from a password alone gives
        // the password alone. Salt is a copy, but the password array comes directly from the
        // password key.
        if (salt == null)
            return new PBEKeySpec(password);
        // The four-argument PBEKeySpec constructor rejects a key length that is not positive, so a
        // zero length uses the three-argument form.
        if (keyLength == 0)
            return new PBEKeySpec(password, salt, iterationCount);
        return new PBEKeySpec(password, salt, iterationCount, keyLength);
    }
}
