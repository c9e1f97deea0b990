// Stand-in for the crypto module object of the separately shipped Java crypto module (JCM 6.25), which can't be had.
// It takes the library's algorithm names and hands the work to the JDK's own JCA providers, or to BouncyCastle where
// the JDK lacks it; a name neither serves throws com.rsa.crypto.NoSuchAlgorithmException.
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KDF;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.KeyConfirmation;
import com.rsa.crypto.KeyGenerator;
import com.rsa.crypto.KeyPairGenerator;
import com.rsa.crypto.MAC;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.ModuleOperations;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.Signature;
import com.rsa.crypto.SymmCipher;

final class JcmCryptoModule implements CryptoModule {
    private final JcmModuleConfig config;
    private final JcmModuleConfig.Context context;
    private final KeyBuilder keyBuilder = new JcmKeyBuilder(this);
    private final java.security.SecureRandom ivRandom = new java.security.SecureRandom();

    JcmCryptoModule(JcmModuleConfig config, JcmModuleConfig.Context context) {
        this.config = config;
        this.context = context;
    }

    public String getDeviceType() {
        return "Java";
    }

    public KeyBuilder getKeyBuilder() {
        return keyBuilder;
    }

    /** "gcmIV" gives a fresh random 12-byte GCM nonce. */
    public ModuleOperations getModuleOperations() {
        return new ModuleOperations() {
            public Object perform(String operation, Object input) {
                if (!"gcmIV".equals(operation))
                    throw new NoSuchAlgorithmException("Operation not supported: " + operation);
                byte[] iv = new byte[12];
                ivRandom.nextBytes(iv);
                return iv;
            }
        };
    }

    public AlgInputParams newAlgInputParams() {
        return new JcmAlgInputParams();
    }

    public AlgParamGenerator newAlgParamGenerator(String alg) {
        return new JcmParamGenerator(alg);
    }

    public Cipher newAsymmetricCipher(String alg) {
        return new JcmCipher(this, alg, true);
    }

    public KDF newKDF(String alg) {
        return new JcmKdf(this, alg);
    }

    public KeyAgreement newKeyAgreement(String alg) {
        return new JcmKeyAgreement(this, alg);
    }

    public KeyConfirmation newKeyConfirmation(String alg) {
        throw new NoSuchAlgorithmException("Key confirmation not supported: " + alg);
    }

    public KeyGenerator newKeyGenerator(String alg) {
        return new JcmKeyGenerator(this, alg);
    }

    public KeyPairGenerator newKeyPairGenerator(String alg) {
        return new JcmKeyPairGenerator(this, alg);
    }

    public Cipher newKeyWrapCipher(String alg) {
        return new JcmCipher(this, alg, false);
    }

    public MAC newMAC(String alg) {
        return new JcmMac(alg);
    }

    public MessageDigest newMessageDigest(String alg) {
        return new JcmDigest(alg);
    }

    public SecureRandom newSecureRandom(String alg) {
        return new JcmRandom(alg, config);
    }

    public Signature newSignature(String alg) {
        return new JcmSignature(this, alg);
    }

    public SymmCipher newSymmetricCipher(String alg) {
        return new JcmCipher(this, alg, false);
    }
}
