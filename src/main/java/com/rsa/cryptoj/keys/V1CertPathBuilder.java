/*
 * Builds certificate paths from X509V1BuilderParameters. engineBuild first checks whether a trust
 * anchor itself meets the target constraints, which yields an empty path. Otherwise it gathers
 * target certificates from the cert stores and runs the inherited depth-first search on each one.
 * Issuers are found by subject-name lookup in the same stores, and each candidate path is checked
 * by the validator with X509V1ValidatorParameters. A failed check stores its message, and the
 * message from the last failure becomes the final exception text.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jcp.X509V1BuilderParameters;
import com.rsa.jcp.X509V1BuilderResult;
import com.rsa.jcp.X509V1ValidatorParameters;
import com.rsa.jcp.X509V1ValidatorResult;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathParameters;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class V1CertPathBuilder extends AbstractCertPathBuilder
{
    /**
     * Set on each engineBuild; every other method here reads it, so they depend on engineBuild
     * having run first.
     */
    private X509V1BuilderParameters builderParams;

    public V1CertPathBuilder(final SecurityContext context, final List certificates) {
        super(context, certificates);
    }

    @Override
    protected CertPathBuilderResult buildFromAnchors(final List path, final Set policies) {
        try {
            // Built from the set found at the anchor step, with the builder's revocation flag and
            // every cert store copied in.
            final X509V1ValidatorParameters validParams = new X509V1ValidatorParameters(policies);
            validParams.setRevocationEnabled(this.builderParams.isRevocationEnabled());
            for (final CertStore cs : (List<CertStore>) this.builderParams.getCertStores()) {
                validParams.addCertStore(cs);
            }
            final CertPath certPath = this.pathHelper.engineGenerateCertPath(path);
            final X509V1ValidatorResult validRes = (X509V1ValidatorResult)this.validator.validate(certPath, validParams);
            return new X509V1BuilderResult(certPath, validRes.getTrustAnchor(), validRes.getPublicKey());
        }
        catch (GeneralSecurityException e) {
            // Returning null lets the search go on with other issuers or targets; each later
            // failure overwrites this message.
            this.failureMessage = e.getMessage();
            return null;
        }
    }

    @Override
    protected List findIssuerCertificates(final X509Certificate cert) throws InvalidAlgorithmParameterException {
        final X509CertSelector selector = new X509CertSelector();
        try {
            // Using the issuer's encoded name as the subject selects certificates whose subject is
            // this certificate's issuer.
            selector.setSubject(cert.getIssuerX500Principal().getEncoded());
        }
        catch (IOException e) {
            throw new Error();
        }
        final List allCerts = new ArrayList();
        for (final CertStore cs : (List<CertStore>) this.builderParams.getCertStores()) {
            try {
                allCerts.addAll(cs.getCertificates(selector));
            }
            catch (CertStoreException e2) {
                throw new InvalidAlgorithmParameterException(e2.getMessage());
            }
        }
        // Exclude the certificate itself, e.g. when it is self-issued.
        while (allCerts.contains(cert)) {
            allCerts.remove(cert);
        }
        return allCerts;
    }

    @Override
    protected CertPathBuilderResult buildFromTrustAnchors() {
        // The result carries an empty CertPath, since the target is the anchor itself.
        final X509CertSelector targetSelector = this.builderParams.getTargetCertConstraints();
        final CertPath certPath;
        try {
            certPath = new CertificatePath(new ArrayList());
        }
        catch (CertificateException e2) {
            return null;
        }
        for (final TrustAnchor anchor : (Set<TrustAnchor>) this.builderParams.getTrustAnchors()) {
            final X509Certificate targetCert = anchor.getTrustedCert();
            // An anchor with a certificate must meet the whole selector, and its key comes from
            // that certificate.
            if (targetCert != null) {
                if (targetSelector.match(targetCert)) {
                    return new X509V1BuilderResult(certPath, anchor, targetCert.getPublicKey());
                }
                continue;
            }
            else {
                // A selector without an issuer set does not match name-only anchors, which are
                // skipped.
                if (targetSelector.getIssuer() == null || !targetSelector.getIssuer().equals(anchor.getCA())) {
                    continue;
                }
                // A name-only anchor matched by issuer supplies the key stored with the anchor.
                return new X509V1BuilderResult(certPath, anchor, anchor.getCAPublicKey());
            }
        }
        return null;
    }

    @Override
    public CertPathBuilderResult engineBuild(final CertPathParameters params) throws InvalidAlgorithmParameterException, CertPathBuilderException {
        if (!(params instanceof X509V1BuilderParameters)) {
            throw new InvalidAlgorithmParameterException("Parameters must be PKIXBuilderParameters");
        }
        this.builderParams = (X509V1BuilderParameters)params;
        // A fresh validator for each build, before any search can call buildFromAnchors.
        this.validator = new PkixPathValidator2(this.context, this.certificates);
        CertPathBuilderResult result = (X509V1BuilderResult) this.buildFromTrustAnchors();
        if (result != null) {
            return result;
        }
        // An empty candidate list raises InvalidAlgorithmParameterException here rather than
        // CertPathBuilderException.
        final List targetCertificates = this.findCertificates(this.builderParams.getTargetCertConstraints(), this.builderParams.getCertStores());
        if (targetCertificates.isEmpty()) {
            throw new InvalidAlgorithmParameterException("Could not find a target certificate.");
        }
        final Iterator certIter = targetCertificates.iterator();
        while (certIter.hasNext()) {
            final X509Certificate targetCert = (X509Certificate) certIter.next();
            // The trust anchor set is what buildPathRecursive passes to findTrustAnchors at every
            // step; targets are tried in store order until one yields a path.
            result = (X509V1BuilderResult) this.buildPath(targetCert, this.builderParams.getTrustAnchors());
            if (result != null) {
                return result;
            }
        }
        // The default text is used only when no validation failure recorded a message.
        if (this.failureMessage == null) {
            this.failureMessage = "Could not build a validated path.";
        }
        throw new CertPathBuilderException(this.failureMessage);
    }
}
