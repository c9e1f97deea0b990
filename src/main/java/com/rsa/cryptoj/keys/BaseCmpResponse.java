/*
 * Holds the parsed header, protection bits and extra certificates of a CMP response, and checks
 * its protection. The constructor takes a decoded message plus the raw encoded bytes that the
 * protection covers. In that message, element 0 is the header, element 2 the protection bits and
 * element 3 the extra certificates, and they are parsed in that order. verifyProtection later
 * checks the stored bytes with a caller-supplied protector against the algorithm found in the
 * header. Byte-array getters return clones, while the free-text and extra-certificate lists are
 * returned as held.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.cmp.CMPInvalidResponseException;
import com.rsa.jsafe.cert.cmp.CMPResponseMessage;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

abstract class BaseCmpResponse
  implements CMPResponseMessage
{
  // GeneralName holding an empty directory name, treated as "no name"
  private static final GeneralName nullName = new GeneralName(new byte[] { -92, 2, 48, 0 });
  
  /**
   * Used when parsing the extra certificates; it is package-private, like transactionId and
   * recipientNonce, so other classes in this package can read it.
   */
  final SecurityContext context;
  
  /**
   * These are the bytes that protection is computed over; verifyProtection passes them unchanged
   * to whichever check it runs.
   */
  private final byte[] encodedHeader;
  
  private int version;
  
  private GeneralName sender;
  
  private GeneralName recipient;
  
  byte[] transactionId;
  
  private byte[] senderKeyId;
  
  private byte[] recipientKeyId;
  
  byte[] recipientNonce;
  
  private byte[] senderNonce;
  
  private byte[] protectionBits;
  
  private Date messageTime;
  
  private AlgorithmIdentifier protectionAlgorithm;
  
  private List freeText;
  
  private List extraCertificates;
  
  private List generalInfo;
  
  BaseCmpResponse(SecurityContext context, Asn1Value header, byte[] encodedHeader)
  {
    this.context = context;
    this.encodedHeader = encodedHeader;
    // The header must be parsed first because parseProtectionBits checks the protection algorithm
    // that parseHeader records; with the calls swapped, every protected response would fail that
    // consistency check.
    parseHeader(header.elementAt(0));
    parseProtectionBits((Asn1BitString)header.elementAt(2));
    parseExtraCertificates(header.elementAt(3));
  }
  
  private void parseExtraCertificates(Asn1Value sequenceValue)
  {
    // An absent extra-certificates element leaves the list null rather than empty, and
    // getExtraCertificates returns that null.
    if (sequenceValue == null) {
      return;
    }
    extraCertificates = new ArrayList();
    for (int i = 0; i < sequenceValue.size(); i++) {
      AnyValue anyValue = (AnyValue)sequenceValue.elementAt(i);
      try
      {
        // A single bad certificate aborts the whole response, with the checked
        // CertificateException rethrown as CMPInvalidResponseException.
        extraCertificates.add(CertificateParser.parseCached(context, CipherProvider.allowed, anyValue.toByteBuffer()));
      }
      catch (CertificateException ex)
      {
        throw new CMPInvalidResponseException("Invalid certificate encountered", ex);
      }
    }
  }
  
  private void parseProtectionBits(Asn1BitString protectionBitValue)
  {
    // Bits and algorithm must be both present or both absent; either mismatch is rejected here,
    // before any verification is attempted.
    if ((protectionBitValue != null) && (protectionAlgorithm == null)) {
      throw new CMPInvalidResponseException("Response contained protection bits but no protection algorithm info.");
    }
    if ((protectionBitValue == null) && (protectionAlgorithm != null)) {
      throw new CMPInvalidResponseException("Response contained protection algorithm info but no protection bits.");
    }
    if (protectionBitValue != null) {
      protectionBits = protectionBitValue.getBytes();
    }
  }
  
  private void parseHeader(Asn1Value header)
  {
    // Header elements are read by fixed position: 0 version, 1 sender, 2 recipient, 3 message
    // time, 4 protection algorithm, 5 and 6 key IDs, 7 transaction ID, 8 and 9 nonces, 10 free
    // text, 11 general info; optional elements come back null when absent.
    version = ((Asn1Integer)header.elementAt(0)).intValue();
    if (version != 2) {
      throw new CMPInvalidResponseException("Only cmp2000 version (2) is supported.");
    }
    Asn1Value param = header.elementAt(1);
    sender = new GeneralName(Asn1Util.encode(param));
    // A sender equal to the empty directory name is reported as null by getSender.
    if (sender.equals(nullName)) {
      sender = null;
    }
    param = header.elementAt(2);
    // The recipient slot may hold a NULL value instead of a name; that case and the empty
    // directory name both yield a null recipient.
    if (!param.getTagValue().equals(NullType.INSTANCE))
    {
      recipient = new GeneralName(Asn1Util.encode(param));
      if (recipient.equals(nullName)) {
        recipient = null;
      }
    }
    else
    {
      recipient = null;
    }
    param = header.elementAt(3);
    if (param != null) {
      messageTime = ((GeneralizedTime)param).getDate();
    }
    param = header.elementAt(4);
    if (param != null) {
      protectionAlgorithm = new AlgorithmIdentifier(param);
    }
    // Each of the five octet-string elements keeps only its content bytes and stays null when
    // absent.
    Asn1OctetString nonceValue = (Asn1OctetString)header.elementAt(5);
    if (nonceValue != null) {
      senderKeyId = nonceValue.getContent();
    }
    nonceValue = (Asn1OctetString)header.elementAt(6);
    if (nonceValue != null) {
      recipientKeyId = nonceValue.getContent();
    }
    nonceValue = (Asn1OctetString)header.elementAt(7);
    if (nonceValue != null) {
      transactionId = nonceValue.getContent();
    }
    nonceValue = (Asn1OctetString)header.elementAt(8);
    if (nonceValue != null) {
      senderNonce = nonceValue.getContent();
    }
    nonceValue = (Asn1OctetString)header.elementAt(9);
    if (nonceValue != null) {
      recipientNonce = nonceValue.getContent();
    }
    SequenceValue sequence = (SequenceValue)header.elementAt(10);
    if (sequence != null)
    {
      freeText = new ArrayList();
      for (int i = 0; i < sequence.size(); i++) {
        // Free-text entries are stored as the string form of each element.
        freeText.add(sequence.elementAt(i).toString());
      }
    }
    sequence = (SequenceValue)header.elementAt(11);
    if (sequence != null)
    {
      generalInfo = new ArrayList();
      for (int i = 0; i < sequence.size(); i++) {
        // General-info entries are kept re-encoded as bytes rather than as decoded values.
        generalInfo.add(Asn1Util.encode(sequence.elementAt(i)));
      }
    }
  }
  
  /**
   * The outcome is pass or throw: it returns normally when the response's protection fits the
   * protector and throws CMPInvalidResponseException otherwise, and a null protector means an
   * unprotected response is expected.
   */
  void verifyProtection(ProtectionAlgorithm protector)
  {
    if ((protector == null) && (protectionAlgorithm == null)) {
      return;
    }
    if ((protector == null) && (protectionAlgorithm != null)) {
      throw new CMPInvalidResponseException("Response unexpectedly contained protection information.");
    }
    if ((protector != null) && (protectionAlgorithm == null)) {
      throw new CMPInvalidResponseException("Response did not contain protection information.");
    }
    // Both are non-null here. An exact match of the full algorithm identifier, parameters
    // included, lets the protector verify as configured; otherwise the protector's type decides
    // whether the response's own parameters can be adopted.
    Asn1Value actualAlgorithm = protectionAlgorithm.toAsn1();
    Asn1Value expectedAlgorithm = protector.toAlgorithmIdentifier();
    if (actualAlgorithm.equals(expectedAlgorithm))
    {
      if (!protector.verify(encodedHeader, protectionBits)) {
        throw new CMPInvalidResponseException("Response message verification failed.");
      }
    }
    else if ((protector instanceof PbmacProtection))
    {
      // For a password-based MAC the identifiers may differ only in their parameters; the response
      // is accepted only if its OID is the PBMAC one, and then its own parameters are used.
      if (!protectionAlgorithm.getOid().equals(ObjectIdentifier.PBMAC_ALGORITHM)) {
        throw new CMPInvalidResponseException("Protection algorithm in response was not supported for Shared Secret protection. Found :" + protectionAlgorithm.getOid());
      }
      // Parameters are decoded as PBMParameter: element 0 salt, 1 one-way function, 2 iteration
      // count, 3 MAC algorithm; missing parameters end in the exception at the else branch.
      Asn1Value value = protectionAlgorithm.getParameters() == null ? null : Asn1Util.decode("PBMParameter", protectionAlgorithm.getParameters(), 0);
      PbmacProtection pbm = (PbmacProtection)protector;
      byte[] salt;
      
      if (value != null)
      {
        salt = ((Asn1OctetString)value.elementAt(0)).getOctets();
        
        Asn1Value owf = value.elementAt(1);
        
        ObjectIdentifier2 contentType = (ObjectIdentifier2)owf.elementAt(0);
        if (!contentType.equals(ObjectIdentifier.OWF_ALGORITHM.asValue())) {
          throw new CMPInvalidResponseException("Protection algorithm OWF parameter not supported for PBM protection.");
        }
        int iterationCount = ((Asn1Integer)value.elementAt(2)).intValue();
        
        Asn1Value mac = value.elementAt(3);
        
        contentType = (ObjectIdentifier2)mac.elementAt(0);
        if (!contentType.equals(ObjectIdentifier.MAC_ALGORITHM.asValue())) {
          throw new CMPInvalidResponseException("Protection algorithm MAC parameter not supported for PBM protection.");
        }
        // The MAC is recomputed with the salt and iteration count taken from the response, not the
        // protector's own.
        if (!pbm.verifyMacWith(encodedHeader, protectionBits, salt, iterationCount)) {
          throw new CMPInvalidResponseException("Response message verification failed.");
        }
      }
      else
      {
        throw new CMPInvalidResponseException("PBM protection parameters in response were not present.");
      }
    }
    else if ((protector instanceof MessageSigner))
    {
      // A signer accepts any algorithm whose OID is registered, not only the one it was configured
      // with.
      MessageSigner signer = (MessageSigner)protector;
      // The signer adopts the response's algorithm before verifying. This changes the
      // signer's state for later calls.
      if (NameTypeRegistry.isRegistered(protectionAlgorithm.getOid()))
      {
        signer.algorithm = protectionAlgorithm.getName();
        if (!signer.verify(encodedHeader, protectionBits)) {
          throw new CMPInvalidResponseException("Response message verification failed.");
        }
      }
      else
      {
        throw new CMPInvalidResponseException("Signature protection algorithm in response was not supported.");
      }
    }
    else
    {
      // This is reached only by a protector that is neither a PBMAC nor a signer and whose
      // identifier did not match exactly.
      throw new Error("Unsupported protector object");
    }
  }
  
  public List getExtraCertificates()
  {
    return extraCertificates;
  }
  
  public List getFreeText()
  {
    return freeText;
  }
  
  public List getGeneralInfo()
  {
    // General info goes through ByteUtil.copyList, unlike the free-text and certificate lists.
    return ByteUtil.copyList(generalInfo);
  }
  
  public Date getMessageTime()
  {
    return messageTime;
  }
  
  public GeneralName getRecipient()
  {
    return recipient;
  }
  
  public byte[] getRecipientKeyID()
  {
    // Clones keep callers from altering the parsed bytes; absent fields stay null.
    return recipientKeyId == null ? null : (byte[])recipientKeyId.clone();
  }
  
  public byte[] getRecipientNonce()
  {
    return recipientNonce == null ? null : (byte[])recipientNonce.clone();
  }
  
  public GeneralName getSender()
  {
    return sender;
  }
  
  public byte[] getSenderKeyID()
  {
    return senderKeyId == null ? null : (byte[])senderKeyId.clone();
  }
  
  public byte[] getSenderNonce()
  {
    return senderNonce == null ? null : (byte[])senderNonce.clone();
  }
  
  public byte[] getTransactionID()
  {
    return transactionId == null ? null : (byte[])transactionId.clone();
  }
  
  public int getVersion()
  {
    return version;
  }
}
