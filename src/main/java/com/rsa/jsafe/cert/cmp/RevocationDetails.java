/*
 * Pairs one certificate with the CRL entry extensions requested for it; both references are final
 * and set only by the constructor.
 */
package com.rsa.jsafe.cert.cmp;

import com.rsa.jsafe.crl.X509CRLEntryExtensionSpec;
import java.security.cert.X509Certificate;

/**
 * One certificate to revoke, with the CRL entry extensions (reason, dates) asked for.
 */
public class RevocationDetails {

    private final X509Certificate certificate;
    private final X509CRLEntryExtensionSpec crlEntryDetails;

    public RevocationDetails(X509Certificate certificate, X509CRLEntryExtensionSpec crlEntryDetails) {
        this.certificate = certificate;
        this.crlEntryDetails = crlEntryDetails;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * Returns the spec exactly as given to the constructor, so it is null if null was passed.
     */
    public X509CRLEntryExtensionSpec getCRLEntryDetails() {
        return crlEntryDetails;
    }
}
