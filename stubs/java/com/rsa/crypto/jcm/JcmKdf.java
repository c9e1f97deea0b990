// Part of the stand-in for the separately shipped Java crypto module (JCM 6.25): PBKDF2 ("PBKDF2/SHA256"), done by
// the JDK's SecretKeyFactory "PBKDF2WithHmacSHA256" from a password key with "salt", "iterCount" and "keyBits".
// HKDF, the TLS PRFs and scrypt have no JDK 17 counterpart.
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.KDF;
import com.rsa.crypto.Key;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.SecretKey;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class JcmKdf extends JcmObject implements KDF {
    private final CryptoModule module;
    private final SecretKeyFactory jdk;

    JcmKdf(CryptoModule module, String alg) {
        this.module = module;
        String[] parts = alg.split("/");
        if (parts.length != 2 || !parts[0].equalsIgnoreCase("PBKDF2"))
            throw new NoSuchAlgorithmException("KDF not supported: " + alg);
        try {
            jdk = SecretKeyFactory.getInstance("PBKDF2WithHmac" + JcmJdk.shortDigest(parts[1]));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new NoSuchAlgorithmException("KDF not supported: " + alg);
        }
    }

    public SecretKey generate(Key key, AlgorithmParams params) {
        if (!(key instanceof PasswordKey))
            throw new InvalidKeyException("PBKDF2 needs a password key");
        byte[] salt = (byte[]) JcmAlgInputParams.get(params, "salt");
        int iterations = JcmAlgInputParams.getInt(params, "iterCount", 0);
        int keyBits = JcmAlgInputParams.getInt(params, "keyBits", 0);
        if (salt == null || iterations <= 0 || keyBits <= 0)
            throw new InvalidAlgorithmParameterException("PBKDF2 needs salt, iterCount and keyBits");
        char[] password = ((PasswordKey) key).getPassword();
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, keyBits);
        try {
            return new JcmKeys.Secret(module, jdk.generateSecret(spec).getEncoded(), "PBKDF2");
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e.getMessage());
        } finally {
            spec.clearPassword();
            Arrays.fill(password, '\0');
        }
    }
}
