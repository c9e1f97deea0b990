/*
 * Pairs standard certificate path parameters with OCSP revocation parameters, so a path check can
 * take both as one CertPathParameters.
 */
package com.rsa.jcp;

import java.security.cert.CertPathParameters;

/**
 * Certificate path parameters together with the OCSP parameters to check revocation with.
 */
public class CertPathWithOCSPParameters implements CertPathParameters {

    private final CertPathParameters certPathParameters;
    private final OCSPParameters ocspParameters;

    public CertPathWithOCSPParameters(CertPathParameters certPathParameters, OCSPParameters ocspParameters) {
        this.certPathParameters = certPathParameters;
        this.ocspParameters = ocspParameters;
    }

    public CertPathParameters getCertPathParameters() {
        return certPathParameters;
    }

    public OCSPParameters getOCSPParameters() {
        return ocspParameters;
    }

    public Object clone() {
        // The wrapped path parameters are cloned, while the OCSPParameters object is shared with
        // the copy; certPathParameters must be non-null here.
        return new CertPathWithOCSPParameters((CertPathParameters) certPathParameters.clone(), ocspParameters);
    }
}
