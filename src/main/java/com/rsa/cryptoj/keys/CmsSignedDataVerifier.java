/*
 * Decodes a CMS SignedData stream in steps and verifies its signers. The constructor reads up to
 * the encapsulated content and exposes contentStream, which digests the content as it is read,
 * using the algorithms from DigestAlgorithmIdentifiers. Closing that stream runs a DecodeFinisher,
 * which calls finishDecoding to read the trailing certificates, CRLs and SignerInfos into the
 * inherited lists. verify therefore works only after the content stream is closed. It rebuilds the
 * signed bytes from the computed digest or the encoded signed attributes, checks them with the
 * matching certificate's public key and, when a trust store is given, builds a PKIX path. Failure
 * text is kept for getReason.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.SignedDataDecoder;
import com.rsa.jsafe.cms.SignerInfo;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsafe.provider.PSSParameterSpec;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import support.text.format.util.MessageUtils;

public final class CmsSignedDataVerifier extends SignedDataDecoder {
   private static final String RSAPSS_ALGORITHM = "RSAPSS";
   private static final String RSA_ALGORITHM = "RSA";
   /**
    * Holds the message of the last verification failure; both public verify methods reset it to
    * null first, so getReason reflects only the latest call.
    */
   private String errorReason;

   /**
    * Construction consumes the input up to the encapsulated content, so header errors come out of
    * the constructor as IOException or CMSException, not on the first read of the content.
    */
   public CmsSignedDataVerifier(InputStream is, InputStream detachedContent, SecurityContext secCtx) throws IOException {
      super(is, detachedContent, secCtx);
      // Parsing stops at the eContent, leaving the decoder positioned inside the content for the
      // stream handed out as this.contentStream.
      this.parseSignedData();
   }

   /**
    * Puts certificates and CRLs into one Collection CertStore so the path builder finds
    * intermediates and revocation data in a single place; provider lookup failures are rethrown as
    * CMSException carrying only the message.
    */
   private CertStore createCertStore(List certificates, List crls) throws CMSException {
      List<Object> params = new ArrayList();
      params.addAll(certificates);
      params.addAll(crls);
      CollectionCertStoreParameters cscps = new CollectionCertStoreParameters(params);

      try {
         return CertStore.getInstance("Collection", cscps, new JsafeJCE());
      } catch (NoSuchAlgorithmException e) {
         throw new CMSException(e.getMessage());
      } catch (InvalidAlgorithmParameterException e) {
         throw new CMSException(e.getMessage());
      }
   }

   /**
    * Returns the first certificate, in list order, that the sid matches; an empty list or no match
    * throws CMSException. Certificates from verifyStore are placed first by verifySignerInfo, so
    * they win over the message's own copies.
    */
   private X509Certificate findSignerCertificate(SigningSignerInfo signerInfo, List certificates) throws CMSException {
      RecipientIdentifier id = signerInfo.getSid();
      Iterator iterator = certificates.iterator();

      X509Certificate cert;
      do {
         if (!iterator.hasNext()) {
            throw new CMSException("Unable to find certificate to verify signature.");
         }

         cert = (X509Certificate)iterator.next();
      } while(!id.matches(cert));

      return cert;
   }

   /**
    * The SignerInfo version must follow the sid choice: a key identifier needs version 3 and
    * issuer plus serial needs version 1, so for example version 3 with an issuer/serial sid is
    * rejected.
    */
   private void checkSignerInfoVersion(int version, RecipientIdentifier sid) throws CMSException {
      if (sid.hasKeyIdentifier() && version != 3 || !sid.hasKeyIdentifier() && version != 1) {
         throw new CMSException(MessageUtils.describe("Unable to decode: Illegal SignerInfo version ", version));
      }
   }

   /**
    * Advances the BER reader one step and compares the result with cons; callers pass true where
    * another element must follow and false at the points named "End ...", where an enclosing
    * constructed value must finish.
    */
   private void expectTag(String desc, boolean cons) throws IOException {
      if (this.berInput.nextValue() != cons) {
         throw new CMSException(MessageUtils.describe("Unable to decode: Expected tag ", desc));
      }
   }

   /**
    * Handles three layouts: detached content supplied as contentInput, no eContent at all, or an
    * explicit [0] eContent read through an indefinite-length reader.
    */
   private void parseEncapsulatedContent(List digestAlgorithms) throws IOException {
      if (this.contentInput != null) {
         this.contentStream = new DigestedDataStream(this.contentInput, digestAlgorithms, this.newCloseable(), this.context);
      } else if (!this.berInput.nextValue()) {
         // No further element at this point means no eContent, so the content reads as empty;
         // parseSignerInfos then rejects any signer.
         this.contentStream = new EmptyInputStream(this.newCloseable());
      } else {
         // Only context tag [0] is accepted here; any other element in the eContent position is an
         // encoding error.
         if (!this.matchesTag(0)) {
            throw new IOException("Unable to decode: Expected explicit tag value 0 for tag eContent.");
         }

         this.expectTag("eContent", true);
         IndefiniteLengthInputStream ils = new IndefiniteLengthInputStream(this.berInput, this.newCloseable());
         // Here the close hook is attached to the inner indefinite-length stream, and the
         // digesting wrapper gets null.
         this.contentStream = new DigestedDataStream(ils, digestAlgorithms, (Closeable)null, this.context);
      }

   }

   /**
    * Decodes the whole SignerInfos SET in one go and appends a SigningSignerInfo per entry.
    * explicit is true only when a RevocationInfoChoices block was consumed, in which case the
    * reader must first step onto this element.
    */
   private void parseSignerInfos(boolean explicit) throws IOException {
      if (explicit) {
         this.expectTag("SignerInfos", true);
      }

      Asn1Value signerInfos = Asn1Util.decode(TypeRegistry.INSTANCE.lookup("SignerInfos"), this.berInput);
      int numSigners = signerInfos.size();
      if (this.contentStream instanceof EmptyInputStream && numSigners > 0) {
         throw new IOException("Unable to decode: SignerInfo found with empty eContent.");
      } else {
         for(int i = 0; i < numSigners; ++i) {
            Asn1Value signerInfoAsn = signerInfos.elementAt(i);
            int version = ((Asn1Integer)signerInfoAsn.withName("version")).intValue();
            RecipientIdentifier sid = this.parseSignerIdentifier(signerInfoAsn);
            this.checkSignerInfoVersion(version, sid);
            Asn1Value digestAlgAsn = signerInfoAsn.withName("digestAlgorithm");
            AlgorithmIdentifier digestAlg = new AlgorithmIdentifier(digestAlgAsn);
            Attribute[] signedAttrs = this.getAttributes(signerInfoAsn, "signedAttrs");
            byte[] encodedSignedAttributes = null;
            byte[] messageDigest = null;
            // The signature covers the signed attributes DER-encoded with tag 17 (universal SET),
            // as CMS requires, not in their implicit [0] form; the messageDigest value is kept for
            // comparison in verifySignerInfo.
            if (signedAttrs.length > 0) {
               Asn1Value signedAttributesAsn = signerInfoAsn.withName("signedAttrs");
               encodedSignedAttributes = Asn1Util.encodedBytes(signedAttributesAsn.getFieldTag(17));
               messageDigest = this.extractMessageDigest(signedAttributesAsn);
            } else if (!this.contentType.equals(CmsUtil.DATA_OID)) {
               throw new CMSException("Signed attributes expected for contentTypes other than DATA. No signed attributes were present");
            }

            Asn1Value sigAlgAsn = signerInfoAsn.withName("signatureAlgorithm");
            AlgorithmIdentifier sigAlg = new AlgorithmIdentifier(sigAlgAsn);
            byte[] sigAlgParams = sigAlg.getParameters();
            PSSParameterSpec pss = null;
            // PSS parameters are read only when the algorithm has parameters and its mapped name
            // ends in RSAPSS. Only saltLength is carried into the spec, and an absent saltLength
            // leaves pss null.
            if (sigAlgParams != null) {
               String sigAlgName = AlgorithmMapper.signatureName(sigAlg.getOid(), sigAlgParams);
               if (sigAlgName.endsWith("RSAPSS")) {
                  Asn1Value pssParams = Asn1Util.decodeNamed("RSASSA-PSS-params", sigAlgParams, 0);
                  Asn1Integer saltLenAsn = (Asn1Integer)pssParams.withName("saltLength");
                  if (saltLenAsn != null) {
                     int saltLen = saltLenAsn.intValue();
                     pss = new PSSParameterSpec(saltLen);
                  }
               }
            }

            Asn1Value sigAsn = signerInfoAsn.withName("signature");
            byte[] sig = ((Asn1OctetString)sigAsn).getOctets();
            Attribute[] unsignedAttrs = this.getAttributes(signerInfoAsn, "unsignedAttrs");
            SigningSignerInfo signerInfo = new SigningSignerInfo(version, sid, digestAlg, signedAttrs, encodedSignedAttributes, null, sigAlg, pss, unsignedAttrs, sig);
            this.signerInfos.add(signerInfo);
         }

      }
   }

   /**
    * Compares the current identifier with the context-specific tag for number without advancing;
    * for example matchesTag(0) is true when the reader sits on a [0] element.
    */
   private boolean matchesTag(int number) {
      return this.berInput.getIdentifier() == Asn1Util.contextTag(number);
   }

   /**
    * Checks that the content stream is closed, so digests and signer infos exist, then verifies
    * the signature and, when given a trust store, the certificate path. A false return means the
    * signature or path failed and errorReason says why; decoding and setup problems throw.
    */
   private boolean verifySignerInfo(SigningSignerInfo signerInfo, CertStore trustStore, CertStore verifyStore, boolean useCRLs) throws CMSException {
      if (this.contentStream.isOpen()) {
         this.errorReason = "The content stream has not been closed.";
         throw new CMSException(this.errorReason);
      } else if (this.contentStream instanceof EmptyInputStream) {
         // Empty content returns true without checking any signature; parseSignerInfos already
         // rejected any signer in that case.
         return true;
      } else if (signerInfo == null) {
         this.errorReason = "Signer info cannot be null.";
         throw new IllegalArgumentException(this.errorReason);
      } else {
         List myCerts;
         List myCrls;
         // Entries from verifyStore are placed ahead of the message's own, which fixes the search
         // order in findSignerCertificate; without a verifyStore the decoder's lists are used as
         // they are.
         if (verifyStore != null) {
            Collection certs = null;
            Collection crls = null;

            try {
               certs = verifyStore.getCertificates(new X509CertSelector());
               crls = verifyStore.getCRLs(new X509CRLSelector());
            } catch (CertStoreException e) {
               this.errorReason = e.getMessage();
               throw new CMSException(this.errorReason);
            }

            myCerts = new ArrayList(certs);
            myCerts.addAll(this.certificates);
            myCrls = new ArrayList((Collection)crls);
            myCrls.addAll(this.crls);
         } else {
            myCerts = this.certificates;
            myCrls = this.crls;
         }

         byte[] signature = signerInfo.getSignatureValue();
         CertStore certAndCrlStore = this.createCertStore(myCerts, myCrls);
         String digestAlgName = signerInfo.getDigestAlgorithm();
         // A null digest means none was computed for this signer's algorithm, and it is reported
         // as unsupported.
         byte[] messageDigest = ((DigestedDataStream)this.contentStream).getDigest(signerInfo.getDigestAlgorithm());
         if (messageDigest == null) {
            this.errorReason = MessageUtils.describe("Could not verify signer, digest algorithm ", digestAlgName, " is not supported");
            throw new CMSException(this.errorReason);
         } else {
            // For RSA-PSS the key algorithm is forced to RSAPSS, and the raw form gains a suffix
            // made of "with" and the digest name. Other schemes take the key algorithm from the
            // signer info.
            String keyAlgorithm = "RSAPSS";
            boolean isRsaPss = signerInfo.getSignatureAlgorithm().endsWith("RSAPSS");
            String rsaPssSuffix = "";
            if (!isRsaPss) {
               keyAlgorithm = signerInfo.getKeyAlgorithm();
            } else {
               rsaPssSuffix = MessageUtils.describe("with", digestAlgName);
            }

            String signatureAlgorithm;
            // With signed attributes, the computed content digest must equal the messageDigest
            // attribute. The signature is then checked over the encoded attributes with a
            // digest-with-key algorithm, for example SHA256 and RSA give SHA256withRSA.
            if (signerInfo.getSignedAttributes().length > 0) {
               if (!Arrays.equals(messageDigest, signerInfo.getSignedMessageDigest())) {
                  throw new CMSException("Signer verification failed: signed message digest attribute did not match computed message digest.");
               }

               messageDigest = signerInfo.getEncodedSignedAttributes();
               signatureAlgorithm = MessageUtils.describe(digestAlgName, "with", keyAlgorithm);
            } else {
               // The NONEwith path receives the bytes as given, so for plain RSA the computed
               // digest is hashed once more before verifying.
               if (signerInfo.getKeyAlgorithm().equals("RSA") && !isRsaPss) {
                  try {
                     DigestEngine digestEngine = ServiceFactory.createMessageDigest(digestAlgName, this.context, CipherProvider.allowed);
                     byte[] digest = digestEngine.digest(messageDigest);
                     messageDigest = digest;
                  } catch (NoSuchAlgorithmException e) {
                     // keep the computed digest as it is
                  }
               }

               signatureAlgorithm = MessageUtils.describe("NONEwith", keyAlgorithm, rsaPssSuffix);
            }

            JsafeSignature verifier = null;

            boolean verified;
            try {
               verifier = ServiceFactory.createSignature(signatureAlgorithm, this.context, CipherProvider.allowed);
               // Looked up inside the try, so a missing signer certificate surfaces as a "Signer
               // verification failed" CMSException.
               X509Certificate signerCert = this.findSignerCertificate(signerInfo, myCerts);
               verifier.engineInitVerify(signerCert.getPublicKey());
               // setParameter is called only when a saltLength was decoded; otherwise the verifier
               // keeps its own defaults.
               if (isRsaPss) {
                  AlgorithmParameterSpec sigParams = signerInfo.getSignatureParams();
                  if (sigParams != null) {
                     verifier.setParameter(sigParams);
                  }
               }

               verifier.engineUpdate(messageDigest, 0, messageDigest.length);
               // The path is validated only after the signature verifies, and its result is
               // returned directly; the finally block still releases the verifier on this early
               // return.
               if (verifier.engineVerify(signature)) {
                  boolean pathValid = this.validateCertificatePath(signerCert, trustStore, certAndCrlStore, useCRLs);
                  return pathValid;
               }

               this.errorReason = "Signature on CMS Message did not verify.";
               verified = false;
            } catch (Exception e) {
               this.errorReason = "Signer verification failed: " + e;
               throw new CMSException(this.errorReason);
            } finally {
               if (verifier != null) {
                  verifier.releaseResources();
               }

            }

            return verified;
         }
      }
   }

   /**
    * A null trust store skips path building and counts as valid, which is how the two-argument
    * verify checks only the signature. Each certificate in trustStore becomes an anchor, and the
    * builder searches certAndCrlStore for intermediates and, when useCRLs is set, revocation data.
    */
   private boolean validateCertificatePath(X509Certificate signerCert, CertStore trustStore, CertStore certAndCrlStore, boolean useCRLs) throws CMSException {
      if (trustStore == null) {
         return true;
      } else {
         Set anchors = new HashSet();

         PKIXBuilderParameters params;
         try {
            Collection certs = trustStore.getCertificates(new X509CertSelector());
            Iterator iterator = certs.iterator();

            while(iterator.hasNext()) {
               Certificate cert = (Certificate)iterator.next();
               // A non-X.509 entry fails this cast, and the catch below turns that into
               // CMSException.
               anchors.add(new TrustAnchor((X509Certificate)cert, (byte[])null));
            }

            X509CertSelector targetConstraints = new X509CertSelector();
            // The target is matched against the signer certificate itself, so no other certificate
            // with the same subject can satisfy the builder.
            targetConstraints.setSubject(signerCert.getSubjectX500Principal().getEncoded());
            targetConstraints.setCertificate(signerCert);
            params = new PKIXBuilderParameters(anchors, targetConstraints);
            params.addCertStore(certAndCrlStore);
            params.setRevocationEnabled(useCRLs);
         } catch (Exception e) {
            this.errorReason = e.getMessage();
            throw new CMSException(this.errorReason);
         }

         CertPathBuilderWrapper builder = new CertPathBuilderWrapper(this.context, CipherProvider.allowed);

         // Build failures do not throw: the message goes to errorReason and false is returned,
         // unlike the setup errors above, which throw.
         try {
            builder.engineBuild(params);
            return true;
         } catch (Exception e) {
            this.errorReason = e.getMessage();
            return false;
         }
      }
   }

   /**
    * Scans the signed attributes for the one whose type equals the fixed OID and decodes its first
    * value as an OCTET STRING. Returns null when no such attribute exists, so the Arrays.equals
    * check in verifySignerInfo then fails.
    */
   private byte[] extractMessageDigest(Asn1Value signedAttributesAsn) {
      for(int i = 0; i < signedAttributesAsn.size(); ++i) {
         Asn1Value signedAttribAsn = signedAttributesAsn.elementAt(i);
         if (signedAttribAsn.elementAt(0).toString().equals("1.2.840.113549.1.9.4")) {
            byte[] encodedDigest = ((AnyValue)signedAttribAsn.elementAt(1).elementAt(0)).getEncoded();
            Asn1OctetString digest = (Asn1OctetString)Asn1Util.decode(OctetStringType.INSTANCE, encodedDigest);
            return digest.getBytes();
         }
      }

      return null;
   }

   /**
    * A missing attribute field yields an empty array, never null, so callers can test length.
    */
   private Attribute[] getAttributes(Asn1Value asn, String name) throws CMSException {
      Asn1Value attributesValue = asn.withName(name);
      if (attributesValue == null) {
         return new Attribute[0];
      } else {
         Attribute[] attributes = AttributeEncoder.fromDerArray(attributesValue);
         return attributes;
      }
   }

   private RecipientIdentifier parseSignerIdentifier(Asn1Value signerInfo) {
      Asn1Value sidAsn = signerInfo.withName("sid");
      RecipientIdentifier recipientIdentifier;
      int clazz = Asn1Util.tagNumber(sidAsn.getTagValue().getTag());
      // Tag number 0 ([0]) stands for the subjectKeyIdentifier choice; any other is read as
      // issuerAndSerialNumber.
      if (clazz == 0) {
         recipientIdentifier = new RecipientIdentifier(((Asn1OctetString)sidAsn).getBytes());
      } else {
         BigInteger serialNumber = ((Asn1Integer)sidAsn.withName("serialNumber")).getValue();
         Asn1Value issuerAsn = sidAsn.withName("issuer");
         // The issuer name is re-encoded into an X500Principal so it can be matched together with
         // the serial number against certificates.
         X500Principal issuer = new X500Principal(Asn1Util.encodeName(issuerAsn));
         recipientIdentifier = new RecipientIdentifier(issuer, serialNumber);
      }

      return recipientIdentifier;
   }

   /**
    * Reads the SignedData sequence, the version (any value above 5 is rejected), the digest
    * algorithms and the content type, then stops at the content; ASN.1 errors are rewrapped as
    * CMSException with the original attached.
    */
   private void parseSignedData() throws IOException {
      try {
         if (!this.isSequenceTag()) {
            throw new CMSException("Unable to decode: Expected next sequence tag SignedData");
         } else {
            this.expectTag("CMSVersion", true);
            Asn1Integer version = (Asn1Integer)Asn1Util.decode(IntegerType.INSTANCE, this.berInput);
            if (version.intValue() > 5) {
               throw new CMSException("Unable to decode: Unsupported SignedData version " + version.intValue());
            } else {
               List digestAlgorithms = this.parseDigestAlgorithms();
               this.expectSequenceTag("EncapsulatedContentInfo");
               this.expectTag("EncapsulatedContent", true);
               // Kept for parseSignerInfos, which uses it to decide whether signed attributes are
               // mandatory.
               this.contentType = (ObjectIdentifier2)Asn1Util.decode(ObjectIdentifierType.INSTANCE, this.berInput);
               this.parseEncapsulatedContent(digestAlgorithms);
            }
         }
      } catch (Asn1Exception e) {
         throw new CMSException(MessageUtils.describe(e, MessageUtils.plainMessage("Could not decode data, invalid encoding encountered.")));
      }
   }

   private void expectSequenceTag(String desc) throws IOException {
      this.expectTag(desc, true);
      if (!this.isSequenceTag()) {
         throw new CMSException(MessageUtils.describe("Unable to decode: Expected sequence tag ", desc));
      }
   }

   /**
    * Collects digest algorithm names in SET order; DigestedDataStream receives this list while the
    * content is read.
    */
   private List parseDigestAlgorithms() throws IOException {
      this.expectSetTag("DigestAlgorithmIdentifiers");
      List digestAlgorithms = new ArrayList();
      Asn1Value asn = Asn1Util.decodeNamed("DigestAlgorithmIdentifiers", this.berInput);
      int num = asn.size();

      for(int i = 0; i < num; ++i) {
         Asn1Value value = asn.elementAt(i);
         AlgorithmIdentifier digestAlg = new AlgorithmIdentifier(value);
         digestAlgorithms.add(digestAlg.getName());
      }

      return digestAlgorithms;
   }

   private void expectSetTag(String desc) throws IOException {
      this.expectTag(desc, true);
      if (!this.isSetTag()) {
         throw new CMSException(MessageUtils.describe("Unable to decode: Expected set tag ", desc));
      }
   }

   /**
    * Each call creates a new hook bound to this decoder; closing it runs finishDecoding.
    */
   private Closeable newCloseable() {
      return new DecodeFinisher(this);
   }

   /**
    * Reads everything after the content: end markers, an optional [0] certificate block, optional
    * [1] revocation info, the SignerInfos and the SignedData end. The eContent end marker is
    * expected only for embedded content, and the EncapsulatedContentInfo end only when the content
    * is not empty.
    */
   final void finishDecoding() throws IOException {
      try {
         if (this.contentInput == null && !(this.contentStream instanceof EmptyInputStream)) {
            this.expectTag("End eContent explicit 0", false);
         }

         if (!(this.contentStream instanceof EmptyInputStream)) {
            this.expectTag("End EncapsulatedContentInfo", false);
         }

         this.expectTag("CertificateSet", true);
         // The reader steps onto RevocationInfoChoices only if a certificate block was consumed;
         // the SignerInfos step likewise depends on whether revocation info was consumed.
         if (this.parseCertificates()) {
            this.expectTag("RevocationInfoChoices", true);
         }

         this.parseSignerInfos(this.parseRevocationInfo());
         this.expectTag("End SignedData", false);
         // Any byte after the SignedData end is rejected, and the raw input is closed only when
         // the end is reached cleanly.
         int result = this.derInput.read();
         if (result == -1) {
            this.derInput.close();
         } else {
            throw new CMSException("Unexpected value.");
         }
      } catch (Asn1Exception e) {
         throw new CMSException(MessageUtils.describe(e, MessageUtils.plainMessage("Could not decode data, invalid encoding encountered.")));
      }
   }

   /**
    * Decodes the optional [0] CertificateSet and returns whether it was present; only entries with
    * tag 16, plain certificates, are parsed, and other choices are skipped.
    */
   private boolean parseCertificates() throws IOException {
      if (!this.matchesTag(0)) {
         return false;
      } else {
         AsnType certificateSet = TypeRegistry.INSTANCE.lookup("CertificateSet").withTag(Asn1Util.contextTag(0));
         Asn1Value set = Asn1Util.decode(certificateSet, this.berInput);
         int count = set.size();

         for(int i = 0; i < count; ++i) {
            Asn1Value element = set.elementAt(i);
            if (element.getTagValue().getTag() == 16) {
               byte[] der = ((AnyValue)element).getEncoded();

               try {
                  this.certificates.add(CertificateParser.parseCached(this.context, CipherProvider.allowed, ByteBuffer.wrap(der)));
               } catch (CertificateException e) {
                  throw new CMSException(e);
               }
            }
         }

         return true;
      }
   }

   /**
    * Decodes the optional [1] RevocationInfoChoices and returns whether it was present; entries
    * tagged [1] are skipped and each other entry is parsed as a CRL.
    */
   private boolean parseRevocationInfo() throws IOException {
      if (!this.matchesTag(1)) {
         return false;
      } else {
         AsnType revocationSet = TypeRegistry.INSTANCE.lookup("RevocationInfoChoices").withTag(Asn1Util.contextTag(1));
         Asn1Value set = Asn1Util.decode(revocationSet, this.berInput);
         int count = set.size();

         for(int i = 0; i < count; ++i) {
            Asn1Value element = set.elementAt(i);
            if (element.getTagValue().getTag() != Asn1Util.contextTag(1)) {
               byte[] der = ((AnyValue)element).getEncoded();

               try {
                  this.crls.add(CrlFactory.create(this.context, CipherProvider.allowed, ByteBuffer.wrap(der)));
               } catch (CRLException e) {
                  throw new CMSException(e);
               }
            }
         }

         return true;
      }
   }

   /**
    * Universal tag 16 is SEQUENCE and tag 17, checked below, is SET.
    */
   private boolean isSequenceTag() {
      return this.berInput.getIdentifier() == 16;
   }

   private boolean isSetTag() {
      return this.berInput.getIdentifier() == 17;
   }

   @Override
   public String getReason() {
      return this.errorReason;
   }

   @Override
   public boolean verify(SignerInfo signerInfo, CertStore verifyStore) throws CMSException {
      this.errorReason = null;
      return this.verifySignerInfo((SigningSignerInfo)signerInfo, (CertStore)null, verifyStore, false);
   }

   @Override
   public boolean verify(SignerInfo signerInfo, CertStore trustStore, CertStore verifyStore, boolean useCRLs) throws CMSException {
      this.errorReason = null;
      if (trustStore == null) {
         this.errorReason = "Trust store cannot be null.";
         throw new IllegalArgumentException("Trust store cannot be null.");
      } else {
         return this.verifySignerInfo((SigningSignerInfo)signerInfo, trustStore, verifyStore, useCRLs);
      }
   }
}
