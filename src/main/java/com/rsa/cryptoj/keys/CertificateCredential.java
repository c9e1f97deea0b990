/*
 * Wraps one X.509 certificate as a credential and builds its ASN.1 object at construction, marked
 * trusted. An encoding failure therefore surfaces from the constructor, and getEncodedObject
 * returns the stored result without building it again.
 */
package com.rsa.cryptoj.keys;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

public final class CertificateCredential extends CredentialBase
{
  private final X509Certificate certificate;
  private Asn1Value encodedObject;

  CertificateCredential(X509Certificate certificate, String alias, SecurityContext protector, List certificates)
    throws CertificateEncodingException
  {
    super(alias, protector, certificates);

    this.certificate = certificate;

    // Must follow the field assignment, because the build reads the certificate and the alias set
    // by the superclass.
    encodeObject();
  }

  private void encodeObject() throws CertificateEncodingException
  {
    this.encodedObject = buildObject(alias, certificate, true);
  }

  X509Certificate getCertificate() {
    return certificate;
  }

  Asn1Value getEncodedObject() {
    return encodedObject;
  }
}
