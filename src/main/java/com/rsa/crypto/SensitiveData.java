package com.rsa.crypto;

/**
 * An object that holds sensitive data which can be cleared.
 */
public interface SensitiveData {
    /**
     * Generators, MACs, digests and signatures here extend this so their state can be wiped.
     */
    void clearSensitiveData();
}
