/*
 * Holds the settings a validator of X.509 v1 paths reads: the trust anchor set is fixed at
 * construction, while the stores, the revocation flag and the date can be changed afterwards, and
 * clone gives each copy its own store list.
 */
package com.rsa.jcp;

import java.security.cert.CertPathParameters;
import java.security.cert.CertStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Parameters of the validation of a path of X.509 v1 certificates: the trust anchors, the
 * certificate stores, whether revocation is checked, and the validation date (null: now).
 */
public class X509V1ValidatorParameters implements CertPathParameters {

    private final Set trustAnchors;
    /**
     * getCertStores hands out this list itself, so changes made through it reach this object.
     */
    private List certStores = new ArrayList();
    private boolean revocationEnabled = true;
    private Date date;

    public X509V1ValidatorParameters(Set trustAnchors) {
        this.trustAnchors = trustAnchors;
    }

    public Set getTrustAnchors() {
        return trustAnchors;
    }

    public void addCertStore(CertStore store) {
        certStores.add(store);
    }

    public List getCertStores() {
        return certStores;
    }

    public boolean isRevocationEnabled() {
        return revocationEnabled;
    }

    public void setRevocationEnabled(boolean revocationEnabled) {
        this.revocationEnabled = revocationEnabled;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Object clone() {
        try {
            X509V1ValidatorParameters copy = (X509V1ValidatorParameters) super.clone();
            // super.clone copies only the reference, so without a new list addCertStore on the
            // copy would also change the original; the stores and trust anchors stay shared.
            copy.certStores = new ArrayList(certStores);
            return copy;
        } catch (CloneNotSupportedException e) {
            // CertPathParameters extends Cloneable, so this is not reached.
            throw new InternalError(e.toString());
        }
    }
}
