package com.rsa.jcp;

import java.security.cert.X509CertSelector;
import java.util.Set;

/**
 * Parameters of the building of a path of X.509 v1 certificates: the validation parameters and
 * the constraints the target certificate must meet.
 */
public class X509V1BuilderParameters extends X509V1ValidatorParameters {

    private final X509CertSelector targetCertConstraints;

    public X509V1BuilderParameters(Set trustAnchors, X509CertSelector targetCertConstraints) {
        super(trustAnchors);
        // The inherited clone copies only the store list, so a copy shares this selector.
        this.targetCertConstraints = targetCertConstraints;
    }

    public X509CertSelector getTargetCertConstraints() {
        return targetCertConstraints;
    }
}
