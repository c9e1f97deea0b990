/*
 * Contract for a cipher engine made by a CryptoModule. init takes ENCRYPT_MODE or DECRYPT_MODE
 * with a key, parameters and a random source, then data goes through update, updateAAD and
 * doFinal. It also extends SensitiveData and Cloneable, and its clone is public.
 */
package com.rsa.crypto;

public interface Cipher extends SensitiveData, Cloneable {
    int ENCRYPT_MODE = 1;
    int DECRYPT_MODE = 2;

    String getAlg();

    CryptoModule getCryptoModule();

    void init(int mode, Key key, AlgorithmParams params, SecureRandom random);

    void reInit(AlgorithmParams params);

    int update(byte[] input, int inOffset, int inLength, byte[] output, int outOffset);

    void updateAAD(byte[] input, int offset, int length);

    int doFinal(byte[] output, int outOffset);

    int doFinal(byte[] input, int inOffset, int inLength, byte[] output, int outOffset);

    int getOutputSize(int inputLength);

    int getBlockSize();

    int getMaxInputLen();

    AlgorithmParams getAlgorithmParams();

    Object clone();
}
