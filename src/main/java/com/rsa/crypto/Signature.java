package com.rsa.crypto;

/**
 * Keys and random sources are this package's types; clone is public and returns Object.
 */
public interface Signature extends SensitiveData, Cloneable {
    String getAlg();

    CryptoModule getCryptoModule();

    int getSignatureSize();

    void initSign(PrivateKey key);

    void initSign(PrivateKey key, AlgorithmParams params);

    void initSign(PrivateKey key, SecureRandom random);

    void initSign(PrivateKey key, AlgorithmParams params, SecureRandom random);

    void initVerify(PublicKey key);

    void initVerify(PublicKey key, AlgorithmParams params);

    void reInit(AlgorithmParams params);

    void update(byte[] input);

    void update(byte[] input, int offset, int length);

    byte[] sign();

    int sign(byte[] out, int offset);

    boolean verify(byte[] signature);

    /**
     * Checks signature[offset] through signature[offset + length - 1].
     */
    boolean verify(byte[] signature, int offset, int length);

    Object clone();
}
