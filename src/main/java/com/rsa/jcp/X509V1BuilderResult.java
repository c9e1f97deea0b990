package com.rsa.jcp;

import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.TrustAnchor;

/**
 * The result of a built X.509 v1 path: the path, its trust anchor and the public key of the target.
 */
public class X509V1BuilderResult extends X509V1ValidatorResult implements CertPathBuilderResult {

    private final CertPath certPath;

    /**
     * The inherited clone is shallow, so a cloned result shares this CertPath.
     */
    public X509V1BuilderResult(CertPath certPath, TrustAnchor trustAnchor, PublicKey publicKey) {
        super(trustAnchor, publicKey);
        this.certPath = certPath;
    }

    public CertPath getCertPath() {
        return certPath;
    }
}
