package com.rsa.crypto;

/**
 * A key object created by a crypto module.
 */
public interface Key extends SensitiveData, Cloneable {
    String getAlg();

    Object clone();

    CryptoModule getCryptoModule();
}
