/*
 * Extends the standard PKIX parameters with a list of revocation settings, which is stored and
 * returned as the same reference.
 */
package com.rsa.jsafe.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.PKIXParameters;
import java.util.List;
import java.util.Set;

/**
 * PKIX parameters with the list of RevocationParameters to check revocation with.
 */
public class PKIXWithRevocationParameters extends PKIXParameters {

    private final List revocationParams;

    public PKIXWithRevocationParameters(Set trustAnchors, List revocationParams) throws InvalidAlgorithmParameterException {
        // PKIXParameters rejects an empty trust anchor set with
        // InvalidAlgorithmParameterException.
        super(trustAnchors);
        this.revocationParams = revocationParams;
    }

    public List getRevocationParams() {
        return revocationParams;
    }
}
