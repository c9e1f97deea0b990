/*
 * Converts CMP status information between StatusInfo objects and ASN.1 values, maps status
 * integers to StatusInfo.Status, and builds a certificate template from an X.509 certificate.
 * Status and failure-info bits are matched to enum constants by ordinal in both directions, so the
 * enum order must follow the ASN.1 numbering.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.cmp.StatusInfo;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

final class CmpConverter
{
  /**
   * Enum constants indexed by bit position when decoding failure info.
   */
  private static final StatusInfo.FailureInfo[] FAILURE_INFO_VALUES = StatusInfo.FailureInfo.values();
  
  private CmpConverter() {}
  
  static Asn1Value toAsn1StatusInfo(StatusInfo info)
  {
    if (info == null) {
      return null;
    }
    EnumSet<StatusInfo.FailureInfo> failureInfo = info.getFailureInfo();
    // A null failure-info set leaves the bit array null, so no bit string is supplied; otherwise
    // bit i is set for the constant with ordinal i.
    boolean[] failureInfoBits = null;
    if (failureInfo != null)
    {
      failureInfoBits = new boolean[StatusInfo.FailureInfo.values().length];
      for (StatusInfo.FailureInfo fi : failureInfo) {
        failureInfoBits[fi.ordinal()] = true;
      }
    }
    return Asn1Util.build("PKIStatusInfo", new Object[] {
      Integer.valueOf(info.getStatus().ordinal()), 
      info.getStatusString() != null ? info.getStatusString() : null, failureInfoBits });
  }
  
  static Asn1Value toCertTemplate(X509Certificate x509)
  {
    // Only two template extensions are copied, each with its raw extension value; the critical
    // flag is true only when the certificate lists that extension as critical and is left null
    // otherwise.
    byte[] extA = x509.getExtensionValue(ObjectIdentifier.PRIMARY_TEMPLATE_EXTENSION.toString());
    byte[] extB = x509.getExtensionValue(ObjectIdentifier.SECONDARY_TEMPLATE_EXTENSION.toString());
    
    List<Asn1Value> extensions = null;
    if ((extA != null) || (extB != null))
    {
      extensions = new ArrayList();
      if (extA != null) {
        extensions.add(Asn1Util.build("Extension", new Object[] {
          ObjectIdentifier.PRIMARY_TEMPLATE_EXTENSION.asValue(), 
          x509.getCriticalExtensionOIDs().contains(ObjectIdentifier.PRIMARY_TEMPLATE_EXTENSION.toString()) ? Boolean.valueOf(true) : null, extA }));
      }
      if (extB != null) {
        extensions.add(Asn1Util.build("Extension", new Object[] {
          ObjectIdentifier.SECONDARY_TEMPLATE_EXTENSION.asValue(), 
          x509.getCriticalExtensionOIDs().contains(ObjectIdentifier.SECONDARY_TEMPLATE_EXTENSION.toString()) ? Boolean.valueOf(true) : null, extB }));
      }
    }
    // Issuer, subject and public key are re-tagged with context tags 3, 5 and 6 to fill those
    // template fields.
    Asn1Value issuer = X500NameEncoder.encode(x509.getIssuerX500Principal()).withTag(Asn1Util.contextTag(3));
    Asn1Value subject = X500NameEncoder.encode(x509.getSubjectX500Principal()).withTag(Asn1Util.contextTag(5));
    
    Asn1Value publicKeyValue = Asn1Util.buildBytes("SubjectPublicKeyInfo", x509.getPublicKey().getEncoded(), 0).getFieldTag(Asn1Util.contextTag(6));
    
    // Positions follow the template's field order: the serial number goes in slot 1, and the
    // extensions list, null when neither extension exists, goes in slot 9.
    return Asn1Util.build("CertTemplate", new Object[] { null, x509.getSerialNumber(), null, issuer, null, subject, publicKeyValue, null, null, extensions });
  }
  
  static StatusInfo.Status toStatus(int status)
  {
    // Values 0 to 6 map to the seven statuses; any other value throws Asn1Exception.
    switch (status)
    {
    case 0: 
      return StatusInfo.Status.ACCEPTED;
    case 1: 
      return StatusInfo.Status.GRANTED_WITH_MOD;
    case 2: 
      return StatusInfo.Status.REJECTION;
    case 3: 
      return StatusInfo.Status.WAITING;
    case 4: 
      return StatusInfo.Status.REVOCATION_WARNING;
    case 5: 
      return StatusInfo.Status.REVOCATION_NOTIFICATION;
    case 6: 
      return StatusInfo.Status.KEY_UPDATE_WARNING;
    }
    throw new Asn1Exception("Invalid status int: " + status);
  }
  
  static StatusInfo toStatusInfo(Asn1Value statusInfo)
  {
    Asn1Value freeText = null;
    List<String> text = null;
    EnumSet<StatusInfo.FailureInfo> failureInfo = null;
    StatusInfo.Status status = toStatus(((Asn1Integer)statusInfo.elementAt(0)).intValue());
    
    freeText = statusInfo.elementAt(1);
    if (freeText != null)
    {
      text = new ArrayList();
      for (int i = 0; i < freeText.size(); i++) {
        text.add(freeText.elementAt(i).toString());
      }
    }
    Asn1BitString failInfoValue = (Asn1BitString)statusInfo.elementAt(2);
    if (failInfoValue != null)
    {
      boolean[] bits = failInfoValue.toBooleanArray();
      // More bits than failure-info constants is rejected; bit i maps to FAILURE_INFO_VALUES[i],
      // e.g. bits {false, true} yield a set holding only the second constant.
      if (bits.length > FAILURE_INFO_VALUES.length) {
        throw new Asn1Exception("Invalid number of bits in failure info.");
      }
      failureInfo = EnumSet.noneOf(StatusInfo.FailureInfo.class);
      for (int i = 0; i < bits.length; i++) {
        if (bits[i]) {
          failureInfo.add(FAILURE_INFO_VALUES[i]);
        }
      }
    }
    // The constructor is chosen by which optional parts were present, so absent text or failure
    // info stays absent rather than empty.
    if (text != null) {
      return failureInfo != null ? new StatusInfo(status, text, failureInfo) : new StatusInfo(status, text);
    }
    return failureInfo != null ? new StatusInfo(status, failureInfo) : new StatusInfo(status);
  }
}
