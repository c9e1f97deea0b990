package com.rsa.jsafe.cert.crmf;

/**
 * Possession was verified by a registration authority.
 */
public class POPRAVerifiedSpec extends ProofOfPossessionSpec {

    /**
     * There is no data to carry, because the authority's check is the whole proof.
     */
    public POPRAVerifiedSpec() {
    }
}
