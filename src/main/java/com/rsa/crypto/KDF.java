/*
 * Derives a SecretKey from a given key and algorithm parameters.
 */
package com.rsa.crypto;

public interface KDF extends SensitiveData, Cloneable {
    SecretKey generate(Key key, AlgorithmParams params);

    Object clone();
}
