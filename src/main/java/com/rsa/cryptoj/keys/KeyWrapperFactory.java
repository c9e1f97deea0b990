package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;

/**
 * Constructs private and public key implementations based on provided key
 * from {@link CryptoModule} and algorithm string.
 */
public class KeyWrapperFactory {

    /**
     * Creates new private key based on the provided algorithm string,
     * private key from {@link CryptoModule} and {@link CryptoModule} used
     * to generate this key.
     *
     * @param algorithm algorithm string
     * @param key private key
     * @param module {@link CryptoModule} instance used to generate this key
     * @return private key
     */
    public static AbstractPrivateKey createPrivateKey(String algorithm, PrivateKey key,
                                                      CryptoModule module) {
        boolean isPkcs11 = PKCS11Keys.isPkcs11Device(module);
        // The checks are substring tests in a fixed order, so any name that contains "RSA" never
        // reaches the EC, DH or DSA branches.
        if (algorithm.contains("RSA")) {
            // A PrivateKeyImpl is always wrapped as a PKCS11 key before the CRT info is
            // checked.
            if (key instanceof PrivateKeyImpl) {
                return new Pkcs11PrivateKey(key, algorithm, module);
            }
            // The cast assumes that an algorithm name containing "RSA" comes with an
            // RSAPrivateKey.
            if (!((RSAPrivateKey) key).hasCRTInfo()) {
                if (isPkcs11) {
                    return new Pkcs11PrivateKey(key, algorithm, module);
                } else {
                    return new RsaNonCrtPrivateKey(key, algorithm, module);
                }
            }
            if (isPkcs11) {
                return new Pkcs11PrivateKey(key, algorithm, module);
            } else {
                return new RsaCrtPrivateKey(key, algorithm, module);
            }
        }
        if (algorithm.contains("EC")) {
            if (isPkcs11 || key instanceof PrivateKeyImpl) {
                return new Pkcs11EcPrivateKey(key, module);
            } else {
                return new EcPrivateKeyImpl(key, module);
            }
        }
        if (algorithm.contains("DH")) {
            return new DhPrivateKeyImpl2(key, module);
        }
        if (algorithm.contains("DSA")) {
            if (isPkcs11 || key instanceof PrivateKeyImpl) {
                return new Pkcs11DsaPrivateKey(key, module);
            }
            return new DsaPrivateKeyImpl(key, module);
        }
        // Names that match no branch give null instead of throwing an exception.
        return null;
    }

    /**
     * The same order and substring matching apply here, and unknown names give null.
     */
    public static BaseKey createPublicKey(String algorithm, PublicKey key, CryptoModule module) {
        boolean isPkcs11 = PKCS11Keys.isPkcs11Device(module);
        if (algorithm.contains("RSA")) {
            if (isPkcs11) {
                return new Pkcs11RsaPublicKey(key, algorithm, module);
            } else {
                return new RsaJcaPublicKey(key, algorithm, module);
            }
        }
        if (algorithm.contains("EC")) {
            if (isPkcs11 || key instanceof PublicKeyImpl) {
                return new Pkcs11EcPublicKey(key, module);
            } else {
                return new EcJcaPublicKey(key, module);
            }
        }
        if (algorithm.contains("DH")) {
            return new DhPublicKeyImpl(key, module);
        }
        if (algorithm.contains("DSA")) {
            if (isPkcs11) {
                return new Pkcs11DsaPublicKey(key, module);
            } else {
                return new DsaPublicKeyImpl(key, module);
            }
        }
        return null;
    }
}
