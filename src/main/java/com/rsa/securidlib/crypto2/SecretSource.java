package com.rsa.securidlib.crypto2;

/**
 * Abstraction for secret providers.
 */
public interface SecretSource {
    /**
     * Obtain the secret material as a byte array.
     * @return Secret bytes.
     */
    byte[] getData();
}
