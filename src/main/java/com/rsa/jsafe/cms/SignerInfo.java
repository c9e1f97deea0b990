package com.rsa.jsafe.cms;

import com.rsa.cryptoj.keys.RecipientIdentifier;
import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cert.Der;
import java.security.cert.X509Certificate;
import javax.security.auth.x500.X500Principal;

/**
 * A signer of signed data: its identifier and its signed and unsigned attributes (either may be
 * null).
 */
public abstract class SignerInfo {

    /**
     * This is the messageDigest attribute type.
     */
    private static final String MESSAGE_DIGEST_OID = "1.2.840.113549.1.9.4";

    /** The signer identifier. */
    protected RecipientIdentifier a;
    /** The signed attributes, or null. */
    protected Attribute[] b_3;
    private final Attribute[] unsignedAttributes;

    protected SignerInfo(RecipientIdentifier sid, Attribute[] signedAttributes, Attribute[] unsignedAttributes) {
        this.a = sid;
        this.b_3 = signedAttributes;
        this.unsignedAttributes = unsignedAttributes;
    }

    /** The signer is named by the issuer and serial number of its certificate. */
    protected SignerInfo(X509Certificate certificate, Attribute[] signedAttributes, Attribute[] unsignedAttributes) {
        // The signer identifier is built from the certificate's issuer encoding and serial number,
        // so no reference to the certificate is kept.
        this(new RecipientIdentifier(new X500Principal(certificate.getIssuerX500Principal().getEncoded()),
            certificate.getSerialNumber()), signedAttributes, unsignedAttributes);
    }

    /** Returns the signed attributes, an empty array when there are none. */
    public Attribute[] getSignedAttributes() {
        // The copy is shallow: callers can reorder the array but share the Attribute objects.
        return (b_3 == null) ? new Attribute[0] : b_3.clone();
    }

    /** Returns the unsigned attributes, an empty array when there are none. */
    public Attribute[] getUnsignedAttributes() {
        return (unsignedAttributes == null) ? new Attribute[0] : unsignedAttributes.clone();
    }

    /** Returns the value of the messageDigest signed attribute, or null when there is none. */
    public byte[] getSignedMessageDigest() {
        Attribute[] attributes = getSignedAttributes();
        for (int i = 0; i < attributes.length; i++) {
            // The first messageDigest attribute that has a value wins. Ones with no values are
            // skipped.
            if (attributes[i].getType().toString().equals(MESSAGE_DIGEST_OID) && attributes[i].getValues().length > 0) {
                return Der.content(attributes[i].getValues()[0]);
            }
        }
        return null;
    }
}
