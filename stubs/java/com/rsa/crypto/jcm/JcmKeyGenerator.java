// Part of the stand-in for the separately shipped Java crypto module (JCM 6.25): secret key generation, done by the
// JDK's KeyGenerator (AES, DES, DESede, RC2, RC4 as ARCFOUR, ChaCha20, HMAC keys).
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.KeyGenerator;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;

import java.util.Locale;

final class JcmKeyGenerator extends JcmObject implements KeyGenerator {
    private final CryptoModule module;
    private final String alg;
    private final javax.crypto.KeyGenerator jdk;

    JcmKeyGenerator(CryptoModule module, String alg) {
        this.module = module;
        this.alg = alg;
        String a = alg.toUpperCase(Locale.ROOT);
        String jdkAlg = a.equals("AES") || a.equals("DES") || a.equals("RC2") ? a : a.equals("DESEDE") ? "DESede"
                : a.equals("RC4") ? "ARCFOUR" : a.equals("CHACHA20") ? "ChaCha20" : a.equals("HMAC") ? "HmacSHA256" : null;
        if (jdkAlg == null)
            throw new NoSuchAlgorithmException("Key generator not supported: " + alg);
        try {
            jdk = javax.crypto.KeyGenerator.getInstance(jdkAlg);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new NoSuchAlgorithmException("Key generator not supported: " + alg);
        }
    }

    public void initialize(AlgorithmParams params) {
    }

    public SecretKey generate(int keyBits, SecureRandom random) {
        java.security.SecureRandom r = JcmJdk.jdkRandom(random);
        try {
            if (r == null)
                jdk.init(keyBits);
            else
                jdk.init(keyBits, r);
        } catch (java.security.InvalidParameterException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage());
        }
        return new JcmKeys.Secret(module, jdk.generateKey().getEncoded(), alg);
    }
}
