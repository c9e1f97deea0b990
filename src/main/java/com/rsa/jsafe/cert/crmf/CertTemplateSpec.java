/*
 * Collects the certificate fields a requester asks for through setters; a new instance asks for
 * nothing, with every object field null and serial-number auto-generation off. Each getter returns
 * the last value set, so setting a field twice keeps only the second value.
 */
package com.rsa.jsafe.cert.crmf;

import com.rsa.jsafe.cert.X509ExtensionSpec;
import java.security.PublicKey;
import java.util.Date;
import javax.security.auth.x500.X500Principal;

/**
 * The certificate template of a CRMF request: the fields asked for, each null when not asked for.
 */
public class CertTemplateSpec {

    private X500Principal subject;
    /**
     * Only has meaning together with a subject; both are written by the same setter.
     */
    private boolean subjectSerialNumAutoGen;
    private X500Principal issuer;
    private PublicKey publicKey;
    private Date notBefore;
    private Date notAfter;
    private X509ExtensionSpec extensions;

    public CertTemplateSpec() {
    }

    public void setSubject(X500Principal subject) {
        // This overload also turns serial-number auto-generation off, even if an earlier call
        // enabled it.
        setSubject(subject, false);
    }

    /** Sets the subject; with autoGen the authority adds a serial number attribute to it. */
    public void setSubject(X500Principal subject, boolean autoGen) {
        this.subject = subject;
        this.subjectSerialNumAutoGen = autoGen;
    }

    public X500Principal getSubject() {
        return subject;
    }

    public boolean isSubjectSerialNumAutoGenEnabled() {
        return subjectSerialNumAutoGen;
    }

    public void setIssuer(X500Principal issuer) {
        this.issuer = issuer;
    }

    public X500Principal getIssuer() {
        return issuer;
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * Both bounds are replaced together; passing null for one leaves that bound unrequested while
     * the other is still set.
     */
    public void setValidity(Date notBefore, Date notAfter) {
        this.notBefore = notBefore;
        this.notAfter = notAfter;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    public void setExtensions(X509ExtensionSpec extensions) {
        this.extensions = extensions;
    }

    public X509ExtensionSpec getExtensionSpec() {
        return extensions;
    }
}
