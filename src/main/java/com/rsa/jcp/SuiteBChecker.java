package com.rsa.jcp;

import com.rsa.cryptoj.keys.NameTypeRegistry;
import com.rsa.cryptoj.keys.SuiteBValidator;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * Checks certificates and CRLs against the Suite B profile (RFC 5759).
 */
public final class SuiteBChecker {

    private SuiteBChecker() {
    }

    /** Tells whether the certificate meets the profile and is signed Suite B with the issuer key. */
    public static boolean isSuiteBCompliant(X509Certificate cert, PublicKey issuerKey) {
        // The key-algorithm check runs first; the certificate profile check runs only if it
        // passes.
        return SuiteBValidator.isSuiteBKeyAlgorithm(NameTypeRegistry.findByName(3, cert.getSigAlgOID()), issuerKey)
            && SuiteBValidator.isSuiteBCertificateChain(cert);
    }

    /** Tells whether the CRL meets the profile and is signed Suite B with the signing key. */
    public static boolean isSuiteBCompliant(X509CRL crl, PublicKey signingKey) {
        // Checked in order: CRL version 2, CRL profile, then the signature; the first failure ends
        // the check.
        return SuiteBValidator.isVersion2Crl(crl) && SuiteBValidator.isSuiteBCrl(crl)
            && SuiteBValidator.isCrlSignatureSuiteB(crl, signingKey);
    }
}
