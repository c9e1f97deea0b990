/*
 * Each new method except newAlgInputParams takes an algorithm name and returns an engine interface
 * of this package, while keys and domain parameters come from getKeyBuilder. Symmetric, asymmetric
 * and key-wrap ciphers are made by separate methods, and the last two both return Cipher.
 */
package com.rsa.crypto;

/**
 * A crypto module: makes the engines, keys and parameters of one device.
 */
public interface CryptoModule {
    String getDeviceType();

    KeyBuilder getKeyBuilder();

    ModuleOperations getModuleOperations();

    AlgInputParams newAlgInputParams();

    AlgParamGenerator newAlgParamGenerator(String alg);

    Cipher newAsymmetricCipher(String alg);

    KDF newKDF(String alg);

    KeyAgreement newKeyAgreement(String alg);

    KeyConfirmation newKeyConfirmation(String alg);

    KeyGenerator newKeyGenerator(String alg);

    KeyPairGenerator newKeyPairGenerator(String alg);

    Cipher newKeyWrapCipher(String alg);

    MAC newMAC(String alg);

    MessageDigest newMessageDigest(String alg);

    SecureRandom newSecureRandom(String alg);

    Signature newSignature(String alg);

    SymmCipher newSymmetricCipher(String alg);
}
