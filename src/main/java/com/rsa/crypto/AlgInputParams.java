package com.rsa.crypto;

/**
 * A bag of named algorithm inputs ("iv", "salt", "keyBits", ...).
 */
public interface AlgInputParams extends AlgorithmParams {
    /**
     * Values are untyped; callers cast what get returns.
     */
    void set(String name, Object value);

    Object get(String name);
}
