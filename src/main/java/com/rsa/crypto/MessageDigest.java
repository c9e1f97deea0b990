package com.rsa.crypto;

public interface MessageDigest extends SensitiveData, Cloneable {
    String getAlg();

    /**
     * The room digest(out, offset) needs from out[offset] onward.
     */
    int getDigestSize();

    void update(byte[] input, int offset, int length);

    /** Writes the digest at out[offset] and resets; returns the digest length. */
    int digest(byte[] out, int offset);

    /** As digest(out, offset), with at most length bytes of room at out[offset]. */
    int digest(byte[] out, int offset, int length);

    void reset();

    Object clone();
}
