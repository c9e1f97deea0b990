// Part of the stand-in for the separately shipped Java crypto module (JCM 6.25): secret key generation, done by the
// JDK's KeyGenerator (AES, DES, DESede, RC2, RC4 as ARCFOUR, ChaCha20, HMAC keys, CMAC keys as AES keys) or
// BouncyCastle's (RC5). The library counts the DES parity bits (64, 128, 192), the JDK doesn't (56, 112, 168). A
// Poly1305 key comes from the "secret" and "nonce" given as RFC 8439 (2.6) makes it: the first 32 bytes of the
// ChaCha20 key stream at block 0.
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.KeyGenerator;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;

import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.Map;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class JcmKeyGenerator extends JcmObject implements KeyGenerator {
    private static final Map<String, String> NAMES = Map.of("AES", "AES", "DES", "DES", "DESEDE", "DESede", "RC2", "RC2",
            "RC4", "ARCFOUR", "RC5", "RC5", "CHACHA20", "ChaCha20", "HMAC", "HmacSHA256", "CMAC", "AES",
            "POLY1305", "ChaCha20");
    private final CryptoModule module;
    private final String alg;
    private final javax.crypto.KeyGenerator jdk;
    private AlgorithmParams params;

    JcmKeyGenerator(CryptoModule module, String alg) {
        this.module = module;
        this.alg = alg;
        String jdkAlg = NAMES.get(alg.toUpperCase(Locale.ROOT));
        if (jdkAlg == null)
            throw new NoSuchAlgorithmException("Key generator not supported: " + alg);
        try {
            jdk = JcmJdk.fromJdk(p -> javax.crypto.KeyGenerator.getInstance(jdkAlg, p));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new NoSuchAlgorithmException("Key generator not supported: " + alg);
        }
    }

    public void initialize(AlgorithmParams params) {
        this.params = params;
    }

    public SecretKey generate(int keyBits, SecureRandom random) {
        byte[] secret = (byte[]) JcmAlgInputParams.get(params, "secret");
        if (secret != null)
            return new JcmKeys.Secret(module, poly1305Key(secret, (byte[]) JcmAlgInputParams.get(params, "nonce")), alg);
        java.security.SecureRandom r = JcmJdk.jdkRandom(random);
        int bits = jdk.getAlgorithm().startsWith("DES") ? keyBits * 7 / 8 : keyBits;
        try {
            if (r == null)
                jdk.init(bits);
            else
                jdk.init(bits, r);
        } catch (java.security.InvalidParameterException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage());
        }
        return new JcmKeys.Secret(module, jdk.generateKey().getEncoded(), alg);
    }

    public void clearSensitiveData() {
        params = null;
    }

    private static byte[] poly1305Key(byte[] secret, byte[] nonce) {
        try {
            javax.crypto.Cipher chaCha = JcmJdk.fromJdk(p -> javax.crypto.Cipher.getInstance("ChaCha20", p));
            chaCha.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "ChaCha20"),
                    new ChaCha20ParameterSpec(nonce, 0));
            return chaCha.doFinal(new byte[32]);
        } catch (GeneralSecurityException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage());
        }
    }
}
