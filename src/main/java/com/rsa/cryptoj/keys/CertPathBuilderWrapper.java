/*
 * Builds a PKIX certification path for the target certificate selected by the caller's builder
 * parameters. engineBuild accepts either PKIXBuilderParameters or a CertPathWithOCSPParameters
 * wrapping them, stores them in params, and creates a fresh validator. It first checks whether a
 * trust anchor itself satisfies the target constraints. If none does, it gathers matching targets
 * from the cert stores and hands each to the inherited buildPath. That path search uses
 * findIssuerCertificates to look up issuers and buildFromAnchors to validate candidate chains,
 * recording the last validation error in failureMessage.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jcp.CertPathWithOCSPParameters;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathParameters;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CertPathBuilderWrapper extends AbstractCertPathBuilder {

    private static final String PARAMETERS_TYPE_MSG = "Parameters must be PKIXBuilderParameters or be " +
            "CertPathWithOCSPParameters containing PKIXParameters";
    /**
     * Optional CRL handed to PkixPathValidator in createValidator; it stays null when the public
     * constructor is used.
     */
    X509CRL crl;
    /**
     * Set only by engineBuild, and only after its type checks pass. The three private getters
     * below rely on this, so they must not be called before a build starts.
     */
    private CertPathParameters params;

    public CertPathBuilderWrapper(SecurityContext ctx, List certs) {
        super(ctx, certs);
    }

    CertPathBuilderWrapper(SecurityContext ctx, List certs, X509CRL crl) {
        super(ctx, certs);

        this.crl = crl;
    }

    /**
     * Unwraps the OCSP wrapper when present. engineBuild has already checked that the inner
     * parameters are PKIXBuilderParameters, so the cast holds for both accepted forms.
     */
    private CertSelector getTargetConstraints() {
        CertPathParameters p;
        if(params instanceof PKIXBuilderParameters) {
            p = params;
        } else {
            p = ((CertPathWithOCSPParameters)params).getCertPathParameters();
        }
        return ((PKIXBuilderParameters)p).getTargetCertConstraints();
    }

    private List getCertStores() {
        CertPathParameters p;
        if(params instanceof PKIXBuilderParameters) {
            p = params;
        } else {
            p = ((CertPathWithOCSPParameters)params).getCertPathParameters();
        }
        return ((PKIXBuilderParameters)p).getCertStores();
    }

    private Set getTrustAnchors() {
        CertPathParameters p;
        if(params instanceof PKIXBuilderParameters) {
            p = params;
        } else {
            p = ((CertPathWithOCSPParameters)params).getCertPathParameters();
        }
        return ((PKIXBuilderParameters)p).getTrustAnchors();
    }

    /**
     * Called once per engineBuild, so each build gets its own validator.
     */
    protected PathValidator createValidator() {
        return new PkixPathValidator(this.context, this.certificates, this.crl);
    }

    @Override
    protected CertPathBuilderResult buildFromAnchors(List path, Set anchors) {
        try {
            CertPathParameters newParams = this.withTrustAnchors(this.params, anchors);
            CertPath certPath = this.pathHelper.engineGenerateCertPath(path);
            PKIXCertPathValidatorResult result = ((PKIXCertPathValidatorResult)this.validator.validate(certPath, newParams));
            return new PKIXCertPathBuilderResult(certPath, result.getTrustAnchor(), result.getPolicyTree(), result.getPublicKey());
        } catch (GeneralSecurityException e) {
            this.failureMessage = e.getMessage();
            return null;
        }
    }

    CertPathParameters withTrustAnchors(CertPathParameters params, Set anchors) throws InvalidAlgorithmParameterException {
        // The clone is modified instead of params, so the anchors held by the caller's outer
        // parameters object are not replaced for later builds.
        params = (CertPathParameters)params.clone();
        PKIXBuilderParameters p;
        if(params instanceof PKIXBuilderParameters) {
            p = (PKIXBuilderParameters)params;
        } else {
            p = (PKIXBuilderParameters)((CertPathWithOCSPParameters)params).getCertPathParameters();
        }
        // PKIXParameters.setTrustAnchors rejects an empty set with
        // InvalidAlgorithmParameterException, and that exception propagates to the caller.
        p.setTrustAnchors(anchors);
        return params;
    }

    @Override
    protected List findIssuerCertificates(X509Certificate cert) throws InvalidAlgorithmParameterException {
        X509CertSelector selector = new X509CertSelector();

        try {
            selector.setSubject(cert.getIssuerX500Principal().getEncoded());
        } catch(IOException e) {
            throw new Error();
        }

        // Narrow the issuer search with the authority key identifier when present.
        if(X500NameEncoder.getRawExtension(cert, ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER) != null) {
            Asn1Value authKeyId = X500NameEncoder.parseExtension(cert, ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER);
            if(authKeyId != null) {
                // A key identifier takes priority; the issuer name and serial number from the
                // extension are used only when no key identifier is present.
                if(authKeyId.withName("keyIdentifier") != null) {
                    // The selector's subject key identifier is taken from the key identifier in
                    // this certificate's authority key identifier extension.
                    selector.setSubjectKeyIdentifier(X500NameEncoder.getAuthorityKeyId(cert));
                } else {
                    Asn1Integer serialNumber = (Asn1Integer) authKeyId.withName("authorityCertSerialNumber");
                    if(serialNumber != null) {
                        selector.setSerialNumber(serialNumber.getValue());
                    }

                    Asn1Value issuerName = authKeyId.withName("authorityCertIssuer");
                    if(issuerName != null) {
                        selector.setIssuer(X500NameEncoder.decodeName(issuerName));
                    }
                }
            }
        }
        List issuers = new ArrayList();

        List stores = this.getCertStores();
        for(int i = 0; i < stores.size(); i++) {
            try {
                // Results from all stores are concatenated, so one certificate held in two stores
                // can appear twice; a CertStoreException from any store aborts the whole search.
                issuers.addAll(((CertStore)stores.get(i)).getCertificates(selector));
            } catch(CertStoreException e) {
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
        }
        // A self-issued certificate matches its own issuer selector. List.remove drops only the
        // first occurrence, so the loop repeats until every copy is gone, keeping the search from
        // treating the certificate as its own issuer.
        while(issuers.contains(cert)) {
            issuers.remove(cert);
        }
        return issuers;
    }

    @Override
    protected CertPathBuilderResult buildFromTrustAnchors() {
        X509CertSelector target = (X509CertSelector) this.getTargetConstraints();
        CertificatePath path;
        try {
            path = new CertificatePath(new ArrayList());
        } catch (CertificateException e) {
            return null;
        }
        Set anchors = this.getTrustAnchors();
        Iterator i = anchors.iterator();
        while(i.hasNext()) {
            TrustAnchor anchor = (TrustAnchor)i.next();
            X509Certificate cert = anchor.getTrustedCert();
            if(cert != null) {
                if(target.match(cert)) {
                    // No validation has run on this empty path, so there is no policy tree to
                    // report.
                    return new PKIXCertPathBuilderResult(path, anchor, null, cert.getPublicKey());
                }
            } else if(target.getSubject() != null && target.getSubject().equals(anchor.getCA())) {
                return new PKIXCertPathBuilderResult(path, anchor, null, anchor.getCAPublicKey());
            }
        }
        return null;
    }

    @Override
    public CertPathBuilderResult engineBuild(CertPathParameters parameters) throws InvalidAlgorithmParameterException, CertPathBuilderException {
        if(!(parameters instanceof PKIXBuilderParameters)) {
            if(!(parameters instanceof CertPathWithOCSPParameters)) {
                throw new InvalidAlgorithmParameterException(PARAMETERS_TYPE_MSG);
            } else {
                if(!(((CertPathWithOCSPParameters)parameters).getCertPathParameters() instanceof PKIXBuilderParameters)) {
                    throw new InvalidAlgorithmParameterException(PARAMETERS_TYPE_MSG);
                }
            }
        }
        this.params = parameters;

        this.validator = this.createValidator();

        PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) this.buildFromTrustAnchors();
        if(result != null) {
            return result;
        }

        // The target-as-anchor shortcut failed, so real target certificates are now fetched from
        // the stores.
        List targets = this.findCertificates(this.getTargetConstraints(), this.getCertStores());

        if(targets.isEmpty()) {
            throw new InvalidAlgorithmParameterException("Could not find a target certificate.");
        }

        Set anchors = this.getTrustAnchors();

        // Targets are tried in the order returned, and the first one for which buildPath yields a
        // result wins.
        Iterator i = targets.iterator();
        while(i.hasNext()) {
            X509Certificate cert = (X509Certificate)i.next();
            result = (PKIXCertPathBuilderResult) this.buildPath(cert, anchors);
            if(result != null) {
                return result;
            }
        }

        // Keeps the message recorded by the last failed validation when there is one; otherwise a
        // generic message is used.
        if(this.failureMessage == null) {
            this.failureMessage = "Could not build a validated path.";
        }

        throw new CertPathBuilderException(this.failureMessage);
    }
}
