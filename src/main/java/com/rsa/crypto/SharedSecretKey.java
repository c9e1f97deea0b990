package com.rsa.crypto;

/**
 * A secret key that was split into shares; the share parameters come with it.
 */
public interface SharedSecretKey extends SecretKey {
    AlgorithmParams getSharedParams();
}
