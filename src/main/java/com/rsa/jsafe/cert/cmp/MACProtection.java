package com.rsa.jsafe.cert.cmp;

/**
 * Protects a CMP request with a MAC keyed from a secret shared with the authority.
 */
public class MACProtection extends MessageProtection {

    private final String algorithm;
    private final char[] sharedSecret;

    /**
     * The secret array is kept, not copied; changes the caller makes to it show through
     * getSharedSecret.
     */
    public MACProtection(String algorithm, char[] sharedSecret) {
        this.algorithm = algorithm;
        this.sharedSecret = sharedSecret;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public char[] getSharedSecret() {
        return sharedSecret;
    }
}
