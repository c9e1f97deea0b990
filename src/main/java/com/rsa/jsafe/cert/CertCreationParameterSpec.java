/*
 * Holds the fields of a certificate to be created (version, serial number, subject name and key,
 * validity period and extensions), all set once in the constructor and read back through getters.
 * No argument is checked or copied, so a null is stored as given and a Date changed later by the
 * caller shows through the getters.
 */
package com.rsa.jsafe.cert;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;
import javax.security.auth.x500.X500Principal;

/**
 * The contents of a certificate to be created.
 */
public class CertCreationParameterSpec {

    private final Version version;
    private final BigInteger serialNum;
    private final X500Principal subject;
    private final PublicKey subjectPublicKey;
    private final Date notBefore;
    private final Date notAfter;
    private final X509ExtensionSpec extensions;

    public CertCreationParameterSpec(Version version, BigInteger serialNum, X500Principal subject,
            PublicKey subjectPublicKey, Date notBefore, Date notAfter, X509ExtensionSpec extensions) {
        this.version = version;
        this.serialNum = serialNum;
        this.subject = subject;
        this.subjectPublicKey = subjectPublicKey;
        this.notBefore = notBefore;
        this.notAfter = notAfter;
        this.extensions = extensions;
    }

    public Version getVersion() {
        return version;
    }

    public BigInteger getSerialNum() {
        return serialNum;
    }

    public X500Principal getSubject() {
        return subject;
    }

    public PublicKey getSubjectPublicKey() {
        return subjectPublicKey;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    /**
     * Returns the same X509ExtensionSpec object, so later changes to it show in this spec;
     * X509ExtensionSpec offers clone for an independent copy.
     */
    public X509ExtensionSpec getExtensions() {
        return extensions;
    }
}
