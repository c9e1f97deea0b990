package com.rsa.crypto;

public interface KeyAgreement extends SensitiveData, Cloneable {
    String getAlg();

    void init(PrivateKey key);

    /** Returns the intermediate key of a non-final phase, or null. */
    Key doPhase(PublicKey peerKey, boolean lastPhase);

    byte[] getSecret();

    Object clone();
}
