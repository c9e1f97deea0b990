package com.rsa.jsafe.cert;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import javax.security.auth.x500.X500Principal;

/**
 * The issuer of a certificate or CRL being created: its name, its certificate (may be null),
 * its signing key and the signature algorithm to use.
 */
public class IssuerInformation {

    private final X500Principal issuerName;
    private final X509Certificate issuerCertificate;
    private final PrivateKey issuerPrivateKey;
    private final String signatureAlgorithm;

    /**
     * All four values are kept unchecked and are returned as given. Any of them may be null, not
     * only issuerCertificate.
     */
    public IssuerInformation(X500Principal issuerName, X509Certificate issuerCertificate,
            PrivateKey issuerPrivateKey, String signatureAlgorithm) {
        this.issuerName = issuerName;
        this.issuerCertificate = issuerCertificate;
        this.issuerPrivateKey = issuerPrivateKey;
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public X500Principal getIssuerName() {
        return issuerName;
    }

    public X509Certificate getIssuerCertificate() {
        return issuerCertificate;
    }

    public PrivateKey getIssuerPrivateKey() {
        return issuerPrivateKey;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }
}
