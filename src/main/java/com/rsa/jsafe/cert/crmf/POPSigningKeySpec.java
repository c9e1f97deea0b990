package com.rsa.jsafe.cert.crmf;

import com.rsa.jsafe.cert.GeneralName;

/**
 * Possession of a signing key is proven by a signature with the given algorithm; with a sender,
 * or with a MAC (algorithm, salt, iteration count) keyed from a shared secret, the signature
 * covers a POPOSigningKeyInput.
 */
public class POPSigningKeySpec extends ProofOfPossessionSpec {

    private final String signingAlgorithm;
    /**
     * Each constructor sets either the sender or the MAC fields, never both. Fields it does not
     * set stay null, and the iteration count stays 0.
     */
    private GeneralName sender;
    private String macAlg;
    private byte[] macSalt;
    private int macIterationCount;

    /**
     * With neither a sender nor a MAC, the signature does not cover a POPOSigningKeyInput.
     */
    public POPSigningKeySpec(String signingAlgorithm) {
        this.signingAlgorithm = signingAlgorithm;
    }

    public POPSigningKeySpec(String signingAlgorithm, GeneralName sender) {
        this.signingAlgorithm = signingAlgorithm;
        this.sender = sender;
    }

    public POPSigningKeySpec(String signingAlgorithm, String macAlg, byte[] macSalt, int macIterationCount) {
        this.signingAlgorithm = signingAlgorithm;
        this.macAlg = macAlg;
        this.macSalt = macSalt;
        this.macIterationCount = macIterationCount;
    }

    public String getSigningAlgorithm() {
        return signingAlgorithm;
    }

    public GeneralName getSender() {
        return sender;
    }

    public String getMacAlg() {
        return macAlg;
    }

    public byte[] getMacSalt() {
        return macSalt;
    }

    public int getMacIterationCount() {
        return macIterationCount;
    }
}
