/*
 * Links each private key entry to its certificate chain. addCertificate files every certificate by
 * alias, and also by attributes if it has them, otherwise by subject name. buildChains must run
 * after all certificates are added: it starts each key's chain from the certificate with matching
 * attributes, then follows issuer names through the subject map. Certificates left over under an
 * alias become entries of their own.
 */
package com.rsa.cryptoj.keys;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class CertChainCollector {
    final Pkcs12KeyStore2 owner;
    private Map bySubjectKeyId;
    private Map byAlias;
    private Map bySubject;

    CertChainCollector(Pkcs12KeyStore2 idx) {
        this.owner = idx;
        this.bySubjectKeyId = new HashMap();
        this.byAlias = new HashMap();
        this.bySubject = new HashMap();
    }

    /**
     * A later certificate with the same alias, attributes or subject replaces the earlier one. A
     * certificate filed by attributes never goes into the subject map, so it cannot be found as an
     * issuer.
     */
    protected void addCertificate(CertificateEntry entry) {
        if (entry.getAlias() != null) {
            this.byAlias.put(entry.getAlias(), entry);
        }
        if (entry.getAttributes() != null) {
            this.bySubjectKeyId.put(entry.getAttributes(), entry);
        } else {
            this.bySubject.put(entry.getCertificate().getSubjectX500Principal(), entry);
        }
    }

    protected void buildChains(EntryMap entries) {
        // Every value in entries must be a ProtectedKeyEntry, or this cast throws
        // ClassCastException.
        for (ProtectedKeyEntry pke : (Collection<ProtectedKeyEntry>) entries.values()) {
            CertificateEntry entry = (CertificateEntry) this.bySubjectKeyId.get(pke.getAttributes());
            this.bySubjectKeyId.remove(pke.getAttributes());
            // The chain also ends when no certificate without attributes has the issuer's name as
            // its subject.
            while (entry != null) {
                pke.addCertificate(entry.getCertificate());
                entry.markConsumed();
                this.byAlias.remove(entry.getAlias());
                // A self-signed certificate ends the chain.
                if (entry.getCertificate().getIssuerX500Principal().equals(entry.getCertificate().getSubjectX500Principal())) {
                    break;
                }
                entry = (CertificateEntry) this.bySubject.get(entry.getCertificate().getIssuerX500Principal());
            }
        }
        // Certificates that joined no chain and still have an alias are added to entries under
        // that alias.
        entries.putAll(this.byAlias);
    }
}
