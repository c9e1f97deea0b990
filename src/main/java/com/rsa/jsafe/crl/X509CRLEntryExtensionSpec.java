package com.rsa.jsafe.crl;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The extensions of one CRL entry. A reason of -1 and a null field mean the extension is absent.
 */
public class X509CRLEntryExtensionSpec {

    /**
     * The set starts empty, so no extension is critical until one is set.
     */
    private Set criticalExtOIDS = new HashSet();
    /**
     * -1 marks the reason as absent. Any other value is stored as given, with no range check here.
     */
    private int crlReason = -1;
    private Date invalidityDate;
    private List certificateIssuers;
    private List otherExtensions;

    public X509CRLEntryExtensionSpec() {
    }

    /** Sets the ObjectIDs of the extensions to be marked critical. */
    public void setCriticalExtOIDS(Set criticalExtOIDS) {
        // The caller's set is stored without copying, so later changes to it show through. A null
        // replaces the empty default.
        this.criticalExtOIDS = criticalExtOIDS;
    }

    public Set getCriticalExtOIDS() {
        return criticalExtOIDS;
    }

    public void setCRLReason(int crlReason) {
        this.crlReason = crlReason;
    }

    public int getCRLReason() {
        return crlReason;
    }

    public void setInvalidityDate(Date invalidityDate) {
        this.invalidityDate = invalidityDate;
    }

    public Date getInvalidityDate() {
        return invalidityDate;
    }

    /** Sets the certificate issuer as a list of GeneralNames. */
    public void setCertificateIssuers(List certificateIssuers) {
        // The list is stored as given, not copied.
        this.certificateIssuers = certificateIssuers;
    }

    public List getCertificateIssuers() {
        return certificateIssuers;
    }

    /** Sets the other extensions, each a complete DER Extension encoding. */
    public void setOtherExtensions(List otherExtensions) {
        // Each element is stored as given and must already be a whole Extension encoding.
        this.otherExtensions = otherExtensions;
    }

    public List getOtherExtensions() {
        return otherExtensions;
    }
}
