package com.rsa.jsafe.crl;

import com.rsa.jsafe.cert.AuthorityKeyIdentifier;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The extensions of a CRL. A null field means the extension is absent; a base CRL number makes
 * the CRL a delta CRL.
 */
public class X509CRLExtensionSpec {

    /**
     * The set starts empty, so no extension is critical until one is set.
     */
    private Set criticalExtOIDS = new HashSet();
    private AuthorityKeyIdentifier authKeyId;
    private BigInteger crlNumber;
    private BigInteger baseCRLNumber;
    private List freshestCRL;
    private List authorityAccessInformation;
    private List issuerAlternativeNames;
    private IssuingDistributionPoint issuingDistributionPoint;
    private List otherExtensions;

    public X509CRLExtensionSpec() {
    }

    /** Sets the ObjectIDs of the extensions to be marked critical. */
    public void setCriticalExtOIDS(Set criticalExtOIDS) {
        // The caller's set is kept without copying. A null replaces the empty default.
        this.criticalExtOIDS = criticalExtOIDS;
    }

    public Set getCriticalExtOIDS() {
        return criticalExtOIDS;
    }

    public void setAuthKeyId(AuthorityKeyIdentifier authKeyId) {
        this.authKeyId = authKeyId;
    }

    public AuthorityKeyIdentifier getAuthKeyId() {
        return authKeyId;
    }

    public void setCRLNumber(BigInteger crlNumber) {
        // No check against the base CRL number is made here.
        this.crlNumber = crlNumber;
    }

    public BigInteger getCRLNumber() {
        return crlNumber;
    }

    public void setBaseCRLNumber(BigInteger baseCRLNumber) {
        // Any non-null value makes isDeltaCRL true, and null turns it back into a full CRL.
        this.baseCRLNumber = baseCRLNumber;
    }

    public BigInteger getBaseCRLNumber() {
        return baseCRLNumber;
    }

    /**
     * Only the base number decides this; crlNumber plays no part.
     */
    public boolean isDeltaCRL() {
        return baseCRLNumber != null;
    }

    /** Sets the freshest CRL distribution points as a list of DistributionPoints. */
    public void setFreshestCRL(List freshestCRL) {
        // This list and the lists below are stored as given, not copied, so later changes by the
        // caller show through.
        this.freshestCRL = freshestCRL;
    }

    public List getFreshestCRL() {
        return freshestCRL;
    }

    /** Sets the authority information access as a list of AccessDescriptions. */
    public void setAuthorityAccessInformation(List authorityAccessInformation) {
        this.authorityAccessInformation = authorityAccessInformation;
    }

    public List getAuthorityAccessInformation() {
        return authorityAccessInformation;
    }

    /** Sets the issuer alternative names as a list of GeneralNames. */
    public void setIssuerAlternativeNames(List issuerAlternativeNames) {
        this.issuerAlternativeNames = issuerAlternativeNames;
    }

    public List getIssuerAlternativeNames() {
        return issuerAlternativeNames;
    }

    public void setIssuingDistributionPoint(IssuingDistributionPoint issuingDistributionPoint) {
        // Null means the extension is absent.
        this.issuingDistributionPoint = issuingDistributionPoint;
    }

    public IssuingDistributionPoint getIssuingDistributionPoint() {
        return issuingDistributionPoint;
    }

    /** Sets the other extensions, each a complete DER Extension encoding. */
    public void setOtherExtensions(List otherExtensions) {
        // Each element must already be a whole DER Extension.
        this.otherExtensions = otherExtensions;
    }

    public List getOtherExtensions() {
        return otherExtensions;
    }
}
