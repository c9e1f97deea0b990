/*
 * Holds the alias, protector, certificate list and creation time shared by credentials, and turns
 * an X.509 certificate into a PKCS15Object value. buildObject draws identifiers from the
 * certificate's extensions through the helper methods and groups them into common object
 * attributes, common certificate attributes and X.509 attributes. It then joins these into one
 * object. When the certificate has no subject key identifier extension, one is computed from the
 * public key using the protector and certificate list given to the constructor.
 */
package com.rsa.cryptoj.keys;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

public abstract class CredentialBase
{
  /**
   * Two false flags, passed as the flags field of every CommonObjectAttributes built here.
   */
  private static final boolean[] flags = { false, false };

  final List certificates;
  private final Date creationDate;
  String alias;
  SecurityContext protector;

  CredentialBase(String alias, SecurityContext protector, List certificates)
  {
    this.certificates = certificates;
    this.creationDate = new Date();
    this.alias = alias;
    this.protector = protector;
  }

  Asn1Value buildObject(String certAlias, X509Certificate certificate, boolean trusted) throws CertificateEncodingException
  {
    byte[] subjectKeyId = getSubjectKeyId(certificate);
    Asn1Value subject = getSubjectName(certificate);
    byte[] authorityKeyId = getAuthorityKeyId(certificate);
    // getBasicConstraints returns -1 for a non-CA certificate and a path length of 0 or more for a
    // CA, so any value of 0 or above marks a CA.
    boolean isCa = certificate.getBasicConstraints() >= 0;

    Asn1Value issuerAsn = Asn1Util.parse("Name", certificate.getIssuerX500Principal().getEncoded(), 0);
    Asn1Value certIssuer = Asn1Util.build("IssuerAndSerialNumber", new Object[]{issuerAsn, certificate.getSerialNumber()});

    // Identifier of type 1 names the certificate by its issuer name and serial number.
    Asn1Value issuerDerived = Asn1Util.build("CredentialIdentifier", new Object[]{Integer.valueOf(1), certIssuer});

    // Stays null, leaving the second entry of the identifier sequence empty, when there is no
    // subject key identifier.
    Asn1Value keyDerived = null;
    if(subjectKeyId != null) {
      Asn1Value keyIdAsn = Asn1Util.build("Identifier", (Object)subjectKeyId);
      keyDerived = Asn1Util.build("CredentialIdentifier", new Object[]{Integer.valueOf(2), keyIdAsn});
    }

    Asn1Value derivedIds = Asn1Util.build("CredentialIdentifierSequence", new Object[]{issuerDerived, keyDerived}).getFieldTag(Asn1Util.tagOf(2));
    Asn1Value commonCertAttributes = Asn1Util
        .build("CommonCertificateAttributes", new Object[]{subjectKeyId, Boolean.valueOf(isCa), null, null, null, derivedIds, Boolean.valueOf(trusted), certificate
                .getNotBefore(), certificate.getNotAfter()});

    // The full certificate and the issuer name each get tag 0 before going into
    // X509CertificateAttributes, which itself is tagged 1.
    Asn1Value certAsn = Asn1Util.parse("Certificate", certificate.getEncoded(), 0).withTag(Asn1Util.tagOf(0));
    Asn1Value issuerAsn2 = Asn1Util.parse("Name", certificate.getIssuerX500Principal().getEncoded(), 0).withTag(Asn1Util.tagOf(0));
    Asn1Value x509Attribs = Asn1Util.build("X509CertificateAttributes", new Object[]{certAsn, subject, issuerAsn2, certificate.getSerialNumber()})
        .withTag(Asn1Util.tagOf(1));

    // The authority key identifier is null here when the certificate has no usable one.
    Asn1Value commonObjAttributes = Asn1Util.build("CommonObjectAttributes", new Object[]{certAlias, flags, authorityKeyId, null, null});

    Asn1Value result = Asn1Util.build("PKCS15Object", new Object[]{commonObjAttributes, commonCertAttributes, null, x509Attribs});

    return result;
  }

  Asn1Value getSubjectName(X509Certificate certificate)
  {
    return Asn1Util.parse("Name", certificate.getSubjectX500Principal().getEncoded(), 0);
  }

  byte[] getSubjectKeyId(X509Certificate certificate)
  {
    byte[] keyId = X500NameEncoder.getExtensionBytes(certificate, ObjectIdentifier.SUBJECT_KEY_ID);
    byte[] value;
    if (keyId != null)
    {
      // The extension value is a SubjectKeyIdentifier, an OCTET STRING whose contents are
      // returned.
      value = ((Asn1OctetString)Asn1Util.parse("SubjectKeyIdentifier", keyId, 0)).getValue();
    }
    else
    {
      // No extension present: derive the identifier from the public key
      try
      {
        value = PublicKeyIds.computeKeyId(certificate.getPublicKey(), protector, certificates);
      }
      catch (NoSuchAlgorithmException e) {
        // The checked exception is rethrown unchecked, so callers of buildObject see it as a
        // RuntimeException.
        throw new RuntimeException(e);
      }
    }
    return value;
  }

  public Date getCreationDate() {
    // Returns a copy, so callers cannot change the stored creation time.
    return (Date)creationDate.clone();
  }

  byte[] getAuthorityKeyId(X509Certificate certificate)
  {
    byte[] pkAuthorityKeyId = X500NameEncoder.getExtensionBytes(certificate, ObjectIdentifier.AUTHORITY_KEY_ID);

    if (pkAuthorityKeyId != null) {
      // Only the keyIdentifier field of the extension is used.
      Asn1Value authorityKeyId = Asn1Util.parse("AuthorityKeyIdentifier", pkAuthorityKeyId, 0)
        .withName("keyIdentifier");

      if (authorityKeyId != null) {
        return ((Asn1OctetString)authorityKeyId).getValue();
      }
    }

    // Null when the extension is absent or has no key identifier.
    return null;
  }

  public String getAlias()
  {
    return this.alias;
  }
}
