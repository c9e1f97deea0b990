package com.rsa.jsafe.provider;

import java.security.cert.CRLSelector;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Revocation checking with the CRLs found in certificate stores.
 */
public class CRLParameters extends RevocationParameters {

    private final List<CertStore> certStores;

    public CRLParameters(List<CertStore> certStores) {
        // The list is stored without copying, so stores added later are also queried.
        this.certStores = certStores;
    }

    /** Returns the CRLs of all the stores that the selector matches, as a Set. */
    public Collection getCRLs(CRLSelector selector) throws CertStoreException {
        // A HashSet keeps a CRL that several stores return only once, judged by equals.
        HashSet crls = new HashSet();
        for (CertStore store : certStores) {
            // Stores are queried in list order. A CertStoreException from any store ends the whole
            // call.
            crls.addAll(store.getCRLs(selector));
        }
        return crls;
    }
}
