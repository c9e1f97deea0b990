/*
 * Generates a SecretKey from a bit count and a random source, after initialize.
 */
package com.rsa.crypto;

public interface KeyGenerator extends SensitiveData, Cloneable {
    void initialize(AlgorithmParams params);

    SecretKey generate(int keyBits, SecureRandom random);

    Object clone();
}
