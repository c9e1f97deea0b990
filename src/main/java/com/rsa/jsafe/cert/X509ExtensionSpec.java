package com.rsa.jsafe.cert;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The X.509 extensions of a certificate (or asked for in a request) and the set of extension
 * ObjectIDs to be marked critical. An int field left at -1 and an object field left null mean
 * the extension is absent.
 */
public class X509ExtensionSpec implements Cloneable {

    /**
     * basicConstraints cannot use -1 for absent, since -1 means not a CA. This flag is what tells
     * absent apart from set.
     */
    private boolean basicConstraintsSpecified;
    /**
     * -1 means absent until basicConstraintsSpecified is set. After that it means not a CA.
     */
    private int basicConstraints = -1;
    private int inhibitAnyPolicy = -1;
    private int requireExplicitPolicy = -1;
    private int inhibitPolicyMapping = -1;
    private List policyMappings;
    private Map certificatePolicies;
    private List extendedKeyUsage;
    private boolean[] keyUsage;
    /**
     * The two name constraint lists start empty, not null. isEmpty treats null and empty alike.
     */
    private List nameConstraintsPermitted = new ArrayList();
    private List nameConstraintsExcluded = new ArrayList();
    private List subjectAlternativeNames;
    private List subjectDirectoryAttributes;
    private List otherExtensions;
    /**
     * Starts as an empty set, and isEmpty never looks at it.
     */
    private Set criticalExtOIDS = new HashSet();
    private AuthorityKeyIdentifier authorityKeyIdentifier;
    private byte[] subjectKeyIdentifier;
    private List issuerAlternativeNames;
    private List crlDistributionPoint;
    private List freshestCRL;
    private List authorityAccessInformation;
    private List subjectAccessInformation;

    /**
     * Every setter keeps the given list, map, set or array itself, without copying. Later changes
     * the caller makes show in this spec.
     */
    public X509ExtensionSpec() {
    }

    public boolean isBasicConstraintsSpecified() {
        return basicConstraintsSpecified;
    }

    /** Sets the basic constraints: -1 for not a CA, else the CA's path length. */
    public void setBasicConstraints(int pathLength) {
        // Setting -1 still counts as specified, so a not-a-CA basic constraints extension is
        // present.
        this.basicConstraints = pathLength;
        this.basicConstraintsSpecified = true;
    }

    public int getBasicConstraints() {
        return basicConstraints;
    }

    public void setInhibitAnyPolicy(int skipCerts) {
        this.inhibitAnyPolicy = skipCerts;
    }

    public int getInhibitAnyPolicy() {
        return inhibitAnyPolicy;
    }

    /**
     * Both values are replaced together. Passing -1 for one of them leaves that one absent.
     */
    public void setPolicyConstraints(int requireExplicitPolicy, int inhibitPolicyMapping) {
        this.requireExplicitPolicy = requireExplicitPolicy;
        this.inhibitPolicyMapping = inhibitPolicyMapping;
    }

    public int getRequireExplicitPolicy() {
        return requireExplicitPolicy;
    }

    public int getInhibitPolicyMapping() {
        return inhibitPolicyMapping;
    }

    /** Sets the policy mappings: a list of [issuerDomainPolicy, subjectDomainPolicy] ObjectID lists. */
    public void setPolicyMappings(List policyMappings) {
        this.policyMappings = policyMappings;
    }

    public List getPolicyMappings() {
        return policyMappings;
    }

    /** Sets the certificate policies: policy ObjectID to its qualifiers. */
    public void setCertificatePolicies(Map certificatePolicies) {
        this.certificatePolicies = certificatePolicies;
    }

    public Map getCertificatePolicies() {
        return certificatePolicies;
    }

    /** Sets the extended key usage as a list of key purpose ObjectIDs. */
    public void setExtendedKeyUsage(List extendedKeyUsage) {
        this.extendedKeyUsage = extendedKeyUsage;
    }

    public List getExtendedKeyUsage() {
        return extendedKeyUsage;
    }

    public void setKeyUsage(boolean[] keyUsage) {
        this.keyUsage = keyUsage;
    }

    public boolean[] getKeyUsage() {
        return keyUsage;
    }

    /** Sets the name constraints as lists of GeneralSubtrees. */
    public void setNameConstraints(List permitted, List excluded) {
        // Null for either list is accepted and counts the same as empty in isEmpty.
        this.nameConstraintsPermitted = permitted;
        this.nameConstraintsExcluded = excluded;
    }

    public List getNameConstraintsPermitted() {
        return nameConstraintsPermitted;
    }

    public List getNameConstraintsExcluded() {
        return nameConstraintsExcluded;
    }

    /** Sets the subject alternative names as a list of GeneralNames. */
    public void setSubjectAlternativeNames(List subjectAlternativeNames) {
        this.subjectAlternativeNames = subjectAlternativeNames;
    }

    public List getSubjectAlternativeNames() {
        return subjectAlternativeNames;
    }

    /** Sets the subject directory attributes as a list of Attributes. */
    public void setSubjectDirectoryAttributes(List subjectDirectoryAttributes) {
        this.subjectDirectoryAttributes = subjectDirectoryAttributes;
    }

    public List getSubjectDirectoryAttributes() {
        return subjectDirectoryAttributes;
    }

    /** Adds an extension given as its complete DER Extension encoding. */
    public void addOtherExtension(byte[] extension) {
        // The list is made on first use, so getOtherExtensions returns null until one extension is
        // added.
        if (otherExtensions == null) {
            otherExtensions = new ArrayList();
        }
        // No duplicate check; adding the same extension twice keeps both.
        otherExtensions.add(extension);
    }

    public List getOtherExtensions() {
        return otherExtensions;
    }

    /** Sets the ObjectIDs of the extensions to be marked critical. */
    public void setCriticalExtOIDS(Set criticalExtOIDS) {
        // Replaces the whole set rather than merging with the earlier one.
        this.criticalExtOIDS = criticalExtOIDS;
    }

    public Set getCriticalExtOIDS() {
        return criticalExtOIDS;
    }

    public void setAuthorityKeyIdentifier(AuthorityKeyIdentifier authorityKeyIdentifier) {
        this.authorityKeyIdentifier = authorityKeyIdentifier;
    }

    public AuthorityKeyIdentifier getAuthorityKeyIdentifier() {
        return authorityKeyIdentifier;
    }

    public void setSubjectKeyIdentifier(byte[] subjectKeyIdentifier) {
        this.subjectKeyIdentifier = subjectKeyIdentifier;
    }

    public byte[] getSubjectKeyIdentifier() {
        return subjectKeyIdentifier;
    }

    /** Sets the issuer alternative names as a list of GeneralNames. */
    public void setIssuerAlternativeNames(List issuerAlternativeNames) {
        this.issuerAlternativeNames = issuerAlternativeNames;
    }

    public List getIssuerAlternativeNames() {
        return issuerAlternativeNames;
    }

    /** Sets the CRL distribution points as a list of DistributionPoints. */
    public void setCrlDistributionPoint(List crlDistributionPoint) {
        this.crlDistributionPoint = crlDistributionPoint;
    }

    public List getCrlDistributionPoint() {
        return crlDistributionPoint;
    }

    /** Sets the freshest CRL distribution points as a list of DistributionPoints. */
    public void setFreshestCRL(List freshestCRL) {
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

    /** Sets the subject information access as a list of AccessDescriptions. */
    public void setSubjectAccessInformation(List subjectAccessInformation) {
        this.subjectAccessInformation = subjectAccessInformation;
    }

    public List getSubjectAccessInformation() {
        return subjectAccessInformation;
    }

    /** Tells whether no extension at all is set. */
    public boolean isEmpty() {
        // The first group is read through the getters, so a subclass that overrides them changes
        // the result. The rest reads fields directly. Critical ObjectIDs play no part.
        return !isBasicConstraintsSpecified() && getInhibitAnyPolicy() == -1
            && getRequireExplicitPolicy() == -1 && getInhibitPolicyMapping() == -1
            && getPolicyMappings() == null && getCertificatePolicies() == null
            && getExtendedKeyUsage() == null && getKeyUsage() == null
            && (getNameConstraintsPermitted() == null || getNameConstraintsPermitted().isEmpty())
            && (getNameConstraintsExcluded() == null || getNameConstraintsExcluded().isEmpty())
            && getSubjectAlternativeNames() == null && getSubjectDirectoryAttributes() == null
            && getOtherExtensions() == null && authorityKeyIdentifier == null
            && subjectKeyIdentifier == null && issuerAlternativeNames == null
            && crlDistributionPoint == null && freshestCRL == null
            && authorityAccessInformation == null && subjectAccessInformation == null;
    }

    public Object clone() {
        try {
            // super.clone copies fields only. Every list, map, set and array stays shared with the
            // copy, except otherExtensions.
            X509ExtensionSpec copy = (X509ExtensionSpec) super.clone();
            if (otherExtensions != null) {
                // A new list, so addOtherExtension on one spec does not reach the other. The byte
                // arrays inside it stay shared.
                copy.otherExtensions = new ArrayList(otherExtensions);
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            // Unreachable, since this class implements Cloneable.
            throw new InternalError(e.toString());
        }
    }
}
