package com.rsa.jsafe.cert.crmf;

/**
 * How a CRMF request proves possession of its private key.
 */
public abstract class ProofOfPossessionSpec {

    /**
     * The constructor is protected, so only subclasses (one per proof method) can be made.
     */
    protected ProofOfPossessionSpec() {
    }
}
