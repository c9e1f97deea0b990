/*
 * Takes parameters and a random source in initialize; generate returns a KeyPair.
 */
package com.rsa.crypto;

public interface KeyPairGenerator extends SensitiveData, Cloneable {
    void initialize(AlgorithmParams params, SecureRandom random);

    KeyPair generate();

    Object clone();
}
