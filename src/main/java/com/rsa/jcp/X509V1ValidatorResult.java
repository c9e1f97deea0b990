package com.rsa.jcp;

import java.security.PublicKey;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.TrustAnchor;

/**
 * The result of a validated X.509 v1 path: the trust anchor and the public key of the target.
 */
public class X509V1ValidatorResult implements CertPathValidatorResult {

    private final TrustAnchor trustAnchor;
    private final PublicKey publicKey;

    public X509V1ValidatorResult(TrustAnchor trustAnchor, PublicKey publicKey) {
        this.trustAnchor = trustAnchor;
        this.publicKey = publicKey;
    }

    public TrustAnchor getTrustAnchor() {
        return trustAnchor;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * Shallow copy: the clone shares the trust anchor and public key objects with this result.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
