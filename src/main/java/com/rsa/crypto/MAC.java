package com.rsa.crypto;

public interface MAC extends SensitiveData, Cloneable {
    String getAlg();

    void init(SecretKey key, AlgorithmParams params);

    void update(byte[] input, int offset, int length);

    /** Writes the MAC at out[offset] and resets; returns the MAC length. */
    int mac(byte[] out, int offset);

    int getMacLength();

    /** Resets for a new message; new parameters may be given, or null to keep the current ones. */
    void reset(AlgorithmParams params);

    /**
     * Public here, unlike Object.clone, so callers can copy a MAC; the result must be cast.
     */
    Object clone();
}
