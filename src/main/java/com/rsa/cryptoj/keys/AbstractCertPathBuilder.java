/*
 * Abstract base for building certificate paths by depth-first search. buildPath starts a path list
 * with the end certificate, and buildPathRecursive grows it with issuers returned by the
 * subclass's findIssuerCertificates. It stops descending once X500NameEncoder.findTrustAnchors
 * returns a non-empty set for the current certificate, and hands the path and that set to the
 * subclass's buildFromAnchors. Subclasses share the certificates list, the validator and
 * failureMessage, and must assign validator before any search runs, because the constructor leaves
 * it null.
 */
package com.rsa.cryptoj.keys;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathBuilderSpi;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

abstract class AbstractCertPathBuilder extends CertPathBuilderSpi
{
    static final String CANNOT_BUILD_PATH_MESSAGE = "Could not build a validated path.";
    static final String NO_TARGET_CERT_MESSAGE = "Could not find a target certificate.";
    final SecurityContext context;
    final MultiFormatCertificateFactory pathHelper;
    /**
     * Passed to pathHelper here and available to subclasses for their validators.
     */
    List certificates;
    PathValidator validator;
    /**
     * Text of the most recent failure recorded by a subclass; null until one is recorded.
     */
    String failureMessage;

    AbstractCertPathBuilder (final SecurityContext context, final List certificates) {
        this.context = context;
        this.certificates = certificates;
        this.pathHelper = new MultiFormatCertificateFactory(context, certificates);
    }

    protected CertPathBuilderResult buildPath (final X509Certificate endCert, final Set initialPolicies) throws InvalidAlgorithmParameterException {
        // The list is ordered from the end certificate toward the trust anchor, since issuers are
        // appended after it.
        final List path = new ArrayList();
        path.add(endCert);
        return this.buildPathRecursive(path, endCert, initialPolicies);
    }

    // Depth-first search: validate once the current certificate matches an anchor, otherwise try each issuer.
    protected CertPathBuilderResult buildPathRecursive (final List path, final X509Certificate currentCert, final Set initialPolicies) throws InvalidAlgorithmParameterException {
        final Set currentPolicies = X500NameEncoder.findTrustAnchors(currentCert, initialPolicies);
        // With a non-empty set, this certificate's issuers are never searched, even when
        // buildFromAnchors returns null; the caller then moves on to its next candidate.
        if (!currentPolicies.isEmpty()) {
            final CertPathBuilderResult res = this.buildFromAnchors(path, currentPolicies);
            if (res != null) {
                return res;
            }
        }
        else {
            final List<X509Certificate> caCerts = this.findIssuerCertificates(currentCert);
            for (final X509Certificate intermediateCert : caCerts) {
                // Skipping certificates already in the path stops loops, such as two CAs that each
                // issued the other's certificate.
                if (path.contains(intermediateCert)) {
                    continue;
                }
                path.add(intermediateCert);
                final CertPathBuilderResult res = this.buildPathRecursive(path, intermediateCert, initialPolicies);
                if (res != null) {
                    return res;
                }
                // Removes the first equal element; the path holds no repeated certificate, so this
                // is the one just added.
                path.remove(intermediateCert);
            }
        }
        // Null means no validated path runs through currentCert.
        return null;
    }

    protected abstract CertPathBuilderResult buildFromAnchors (final List path, final Set anchors);

    /**
     * Matches from every store are appended in store order, so a certificate found in two stores
     * appears twice; an empty store list gives an empty list.
     */
    protected List findCertificates (final CertSelector targetCertConstraints, final List certStores) throws InvalidAlgorithmParameterException {
        if (!(targetCertConstraints instanceof X509CertSelector)) {
            throw new InvalidAlgorithmParameterException("Target cert constraints must be X509CertSelector");
        }
        try {
            final List finalCertificates = new ArrayList();
            for (final CertStore store : (List<CertStore>) certStores) {
                finalCertificates.addAll(store.getCertificates(targetCertConstraints));
            }
            return finalCertificates;
        }
        catch (CertStoreException e) {
            // The CertStoreException's message and cause are not carried into the new exception.
            throw new InvalidAlgorithmParameterException("Error reading cert store.");
        }
    }

    /**
     * The order of the returned list sets the order in which buildPathRecursive tries issuers.
     */
    protected abstract List findIssuerCertificates (final X509Certificate cert) throws InvalidAlgorithmParameterException;

    protected abstract CertPathBuilderResult buildFromTrustAnchors ();
}
