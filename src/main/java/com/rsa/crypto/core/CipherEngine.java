package com.rsa.crypto.core;

/**
 * A block cipher engine that processes one whole input at a time.
 */
public interface CipherEngine
{
    void init(boolean encrypt, CryptoKey key);

    int getOutputSize();

    int getInputLimit();

    /**
     * Input it can't process raises the unchecked CryptoException2.
     */
    byte[] doFinal(byte[] datain, int inOffset, int inLength);
}
