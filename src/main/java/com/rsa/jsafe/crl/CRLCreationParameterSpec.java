/*
 * Carries the version, this-update and next-update dates, revoked entries and CRL extensions for
 * building a CRL. Each value is set once in the constructor, and each getter hands back that same
 * reference, not a copy.
 */
package com.rsa.jsafe.crl;

import com.rsa.jsafe.cert.Version;
import java.util.Date;
import java.util.List;

/**
 * The contents of a CRL to be created. A null this-update date means the time of building.
 */
public class CRLCreationParameterSpec implements Cloneable {

    private final Version version;
    private final Date thisDate;
    private final Date nextUpdate;
    private final List revokedCertificates;
    private final X509CRLExtensionSpec extensions;

    public CRLCreationParameterSpec(Version version, Date thisDate, Date nextUpdate,
            List revokedCertificates, X509CRLExtensionSpec extensions) {
        this.version = version;
        this.thisDate = thisDate;
        this.nextUpdate = nextUpdate;
        this.revokedCertificates = revokedCertificates;
        this.extensions = extensions;
    }

    public Version getVersion() {
        return version;
    }

    public Date getThisDate() {
        return thisDate;
    }

    public Date getNextUpdate() {
        return nextUpdate;
    }

    /** Returns the list of RevokedCertificates, or null. */
    public List getRevokedCertificates() {
        return revokedCertificates;
    }

    public X509CRLExtensionSpec getExtensions() {
        return extensions;
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares its Dates, revoked list and extension
     * spec with the original, and a change made to the list through either one shows in both.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this exception is not expected and is turned into
            // an unchecked InternalError.
            throw new InternalError(e.toString());
        }
    }
}
