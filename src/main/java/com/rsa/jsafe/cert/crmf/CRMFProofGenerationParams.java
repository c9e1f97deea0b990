package com.rsa.jsafe.cert.crmf;

import java.security.PrivateKey;
import java.security.SecureRandom;

/**
 * What the proof of possession of a CRMF request is made with: the private key, the secret
 * shared with the authority (for a MAC) and the random source.
 */
public class CRMFProofGenerationParams {

    private final PrivateKey privateKey;
    private final char[] sharedSecret;
    private final SecureRandom random;

    /**
     * The proof decides what is needed: a signature uses the private key and a MAC the shared
     * secret. The secret array is kept, not copied.
     */
    public CRMFProofGenerationParams(PrivateKey privateKey, char[] sharedSecret, SecureRandom random) {
        this.privateKey = privateKey;
        this.sharedSecret = sharedSecret;
        this.random = random;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public char[] getSharedSecret() {
        return sharedSecret;
    }

    public SecureRandom getRandom() {
        return random;
    }
}
