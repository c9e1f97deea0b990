/*
 * Identifies the certificate of a CMS recipient in one of two forms: issuer name with serial
 * number, or subject key identifier. Each constructor sets one form and leaves the other fields
 * null, and matches, the getters and toString branch on whether the key identifier is set.
 */
package com.rsa.cryptoj.keys;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import support.text.format.util.MessageUtils;

public final class RecipientIdentifier {

    private final X500Principal issuerName;

    private final BigInteger serialNumber;
    private final byte[] subjectKeyIdentifier;

    /**
     * This form sets no key identifier, so matches compares issuer and serial, and both must be
     * non-null for that comparison to run.
     */
    public RecipientIdentifier(X500Principal issuerName, BigInteger serialNumber) {

        this.issuerName = issuerName;

        this.serialNumber = serialNumber;

        this.subjectKeyIdentifier = null;
    }

    public RecipientIdentifier(byte[] subjectKeyIdentifier) {
        this.subjectKeyIdentifier = ByteUtil.copy(subjectKeyIdentifier);
        this.issuerName = null;
        this.serialNumber = null;
    }

    public boolean hasKeyIdentifier() {
        return this.subjectKeyIdentifier != null;
    }

    /**
     * With a key identifier, a certificate without the subject key identifier extension never
     * matches. The extension value is an OCTET STRING wrapping the DER KeyIdentifier, so it is
     * decoded twice and the inner content is compared bytewise with the stored identifier.
     * Otherwise both issuer and serial must be equal.
     */
    public boolean matches(X509Certificate cert) {

        if (this.subjectKeyIdentifier != null) {
            if (cert.getExtensionValue(ObjectIdentifier.SUBJECT_KEY_IDENTIFIER.toString()) == null) {
                return false;
            }
            Asn1OctetString certSubjectKeyIdentifierOct = (Asn1OctetString) Asn1Util.decode("SubjectKeyIdentifier",
                                                                           cert.getExtensionValue(
                                                                                                         ObjectIdentifier.SUBJECT_KEY_IDENTIFIER
                                                                                                                 .toString()));

            byte[] content = certSubjectKeyIdentifierOct.getContent();

            Asn1OctetString keyIdentifierOct = (Asn1OctetString) Asn1Util.decode("KeyIdentifier", content);

            return ByteUtil.areEqual(this.subjectKeyIdentifier, keyIdentifierOct.getContent());
        }

        return (this.issuerName.equals(cert.getIssuerX500Principal())) &&
                       (this.serialNumber.equals(cert.getSerialNumber()));
    }

    public byte[] getKeyIdentifier() {
        return ByteUtil.copy(this.subjectKeyIdentifier);
    }

    public BigInteger getSerialNumber() {
        return this.serialNumber;
    }

    public X500Principal getIssuerName() {
        return this.issuerName;
    }

    /**
     * The key-identifier form prints a heading line and then a hex dump; the other form prints
     * issuer and serial on one line.
     */
    public String toString() {
        if (this.subjectKeyIdentifier != null) {
            HexDumper dumper = new HexDumper(this.subjectKeyIdentifier);
            StringBuilder sb = MessageUtils.newBuilder("Subject key identifier: \n");
            sb.append(dumper.toString());
            return sb.toString();
        }

        StringBuilder sb = MessageUtils.newBuilder("Issuer: ").append(this.issuerName)
                                   .append(", serial No: ").append(this.serialNumber);

        return sb.toString();
    }
}
