package com.rsa.cryptoj.keys;

import java.security.PublicKey;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

/* 
 Holds a TrustAnchor together with its public key, trusted certificate and CA name.
*/
public final class TrustAnchorContext {

    private final TrustAnchor trustAnchor;
    private final PublicKey publicKey;
    private final X509Certificate trustedCert;
    private final X500Principal caName;

    /**
     * The anchor's trusted certificate takes precedence; caName comes from its subject, else from
     * the anchor's CA name. ta must not be null.
     */
    public TrustAnchorContext(TrustAnchor ta, PublicKey key) {
        this.trustAnchor = ta;
        this.publicKey = key;

        X500Principal principal;
        if (trustAnchor.getTrustedCert() != null) {
            this.trustedCert = trustAnchor.getTrustedCert();

            principal = trustedCert.getSubjectX500Principal();
        } else {
            this.trustedCert = null;
            principal = trustAnchor.getCA();
        }
        caName = principal;
    }

    /**
     * A non-null cert overrides the anchor's trusted certificate, and caName then follows that
     * cert's subject rather than the anchor's.
     */
    public TrustAnchorContext(TrustAnchor ta, X509Certificate cert, PublicKey key) {
        this.publicKey = key;

        // Use the supplied certificate, else the anchor's trusted certificate.
        this.trustAnchor = ta;
        if (cert == null) {
            this.trustedCert = this.trustAnchor.getTrustedCert();
        } else {
            this.trustedCert = cert;
        }

        // The caName comes from the trustedCert when present, else from the anchor's CA.
        X509Certificate certForPrinc = trustedCert;
        X500Principal principal;
        if (certForPrinc == null) {
            principal = this.trustAnchor.getCA();
        } else {
            principal = certForPrinc.getSubjectX500Principal();
        }
        this.caName = principal;
    }

    /** Returns the TrustAnchor */
    public TrustAnchor getTrustAnchor() {
        return trustAnchor;
    }

    /** Checks if the certificate is the trusted certificate, or else has the CA name and the public key */
    public boolean matches(X509Certificate certificate) {

        // With a trusted certificate, only full certificate equality counts. Without one, both the
        // subject name and the encoded public key must match. certificate must not be null.
        if (trustedCert != null) {
            return trustedCert.equals(certificate);
        } else {
            return caName.equals(certificate.getSubjectX500Principal())
                    && Arrays.equals(publicKey.getEncoded(),
                    certificate.getPublicKey().getEncoded());
        }
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public X500Principal getSubjectPrincipal() {
        return caName;
    }

    public X509Certificate getTrustedCert() {
        return trustedCert;
    }
}
