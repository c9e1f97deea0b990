// Part of the stand-in for the separately shipped Java crypto module (JCM 6.25): DH and ECDH key agreement, done by
// the JDK's KeyAgreement; ECDHC (cofactor ECDH) by BouncyCastle's.
package com.rsa.crypto.jcm;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;

import java.util.Locale;
import java.util.Map;

final class JcmKeyAgreement implements KeyAgreement {
    private static final Map<String, String> NAMES = Map.of("DH", "DiffieHellman", "ECDH", "ECDH", "ECDHC", "ECDHC");
    private final CryptoModule module;
    private final String alg;
    private javax.crypto.KeyAgreement jdk;
    private PrivateKey key;

    JcmKeyAgreement(CryptoModule module, String alg) {
        this.module = module;
        this.alg = alg;
        String name = NAMES.get(alg.toUpperCase(Locale.ROOT));
        if (name == null)
            throw new NoSuchAlgorithmException("Key agreement not supported: " + alg);
        try {
            jdk = JcmJdk.fromJdk(p -> javax.crypto.KeyAgreement.getInstance(name, p));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new NoSuchAlgorithmException("Key agreement not supported: " + alg);
        }
    }

    public String getAlg() {
        return alg;
    }

    public void init(PrivateKey key) {
        this.key = key;
        try {
            jdk.init(JcmJdk.toJdkKey(key));
        } catch (java.security.InvalidKeyException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    public Key doPhase(PublicKey peerKey, boolean lastPhase) {
        try {
            java.security.Key k = jdk.doPhase(JcmJdk.toJdkKey(peerKey), lastPhase);
            return k == null ? null : JcmJdk.fromJdkKey(module, k);
        } catch (java.security.InvalidKeyException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    public byte[] getSecret() {
        return jdk.generateSecret();
    }

    public void clearSensitiveData() {
        key = null;
    }

    public Object clone() {
        JcmKeyAgreement copy = new JcmKeyAgreement(module, alg);
        if (key != null)
            copy.init(key);
        return copy;
    }
}
