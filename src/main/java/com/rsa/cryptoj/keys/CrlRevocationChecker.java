/*
 * Decides whether a certificate is revoked, good or of unknown status by checking CRLs against the
 * scope and reason rules of CRL distribution points. validate goes through each distribution point
 * in the certificate's extension, then makes one more pass with no distribution point. Each pass
 * calls checkDistributionPoint, which fetches the CRLs for the chosen issuer name from the
 * CRLParameters, and then checkCrls, which filters candidates by freshness,
 * issuing-distribution-point scope, new reasons, signature and Suite B compliance. One ReasonMask,
 * shared by all passes, collects the reasons that accepted CRLs cover; once all nine are set, the
 * certificate is reported good.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.provider.CRLParameters;
import com.rsa.jsafe.provider.ProviderFactory;
import com.rsa.jsafe.provider.RevocationParameters;
import support.text.format.util.MessageUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class CrlRevocationChecker implements OcspResponseValidator {
   private static final int UNSPECIFIED_REASON = 0;
   private static final int REMOVE_FROM_CRL_REASON = 8;
   static final int NOT_REVOKED = -1;
   /**
    * Key-usage pattern for the CRL issuer's certificate: only index 6 (cRLSign in the X.509
    * key-usage order) is true, so the selector in buildCrlIssuerPath requires that bit.
    */
   private static final boolean[] CRL_SIGN_KEY_USAGE = new boolean[]{false, false, false, false, false, false, true};
   private static final String PATH_VALIDATION_FAILED_MESSAGE = "CRL path validation failed.";
   private static final String CRL_OUTDATED_MESSAGE = "CRL was outdated.";
   private static final String SUITE_B_NOT_COMPLIANT_MESSAGE = "CRL was not SuiteB compliant.";
   final RevocationParameters revocationParameters;
   final SecurityContext context;
   final List certStores;
   /**
    * Holds why the latest CRL candidate was rejected and goes into the "status unknown" message.
    * It is reset to empty when a candidate is simply out of scope or adds no new reasons.
    */
   private String statusMessage = "";
   private final PKIXParameters pkixParameters;
   private final CertPath certPath;
   /**
    * A CRL that verifyCrlSignature accepts without checking its signature; any candidate equal to
    * it is treated as verified.
    */
   private final X509CRL crl;
   /**
    * Set by verifyCrlSignature to either the issuer key passed in or the key at the end of a newly
    * built CRL issuer path. Subclasses read it in isSuiteBCompliant, which checkCrls calls only
    * after verification succeeds.
    */
   PublicKey crlSigningKey;
   static final String REVOKED_MESSAGE = "Certificate has been revoked: reason ";

   CrlRevocationChecker(SecurityContext context, List certStores, PKIXParameters pkixParameters, RevocationParameters revocationParameters, CertPath certPath, X509CRL crl) {
      this.pkixParameters = pkixParameters;
      this.revocationParameters = revocationParameters;
      this.context = context;
      this.certStores = certStores;
      this.certPath = certPath;
      this.crl = crl;
   }

   /**
    * Returns NOT_REVOKED (-1) when the CRL does not list the certificate; otherwise it returns the
    * entry's reasonCode extension, or 0 (unspecified) when that extension is absent. For an
    * indirect CRL the entry is looked up by the whole certificate, so its issuer is matched as
    * well as its serial number; a direct CRL is searched by serial number alone.
    */
   private int getRevocationReason(X509CRL crl, X509Certificate certificate, boolean indirect) {
      X509CRLEntry entry;
      if (indirect) {
         entry = crl.getRevokedCertificate(certificate);
      } else {
         entry = crl.getRevokedCertificate(certificate.getSerialNumber());
      }

      if (entry == null) {
         return -1;
      } else {
         EnumeratedValue reasonCode = (EnumeratedValue)X500NameEncoder.getExtension(entry, ObjectIdentifier.REASON_CODE);
         int reason = reasonCode == null ? 0 : reasonCode.getIntValue();
         // reason 8 (removeFromCRL) means the certificate is no longer revoked
         return reason == 8 ? -1 : reason;
      }
   }

   /**
    * Works out which revocation reasons a CRL covers for this distribution point. When the issuing
    * distribution point has onlySomeReasons and the certificate's distribution point has reasons,
    * the result is their intersection; when only one of them is present, it is that one; when
    * neither is present, all nine reasons are covered. For example, onlySomeReasons {1,2} and
    * reasons {2,3} give {2}.
    */
   private ReasonMask buildReasonMask(Asn1Value issuingPoint, Asn1Value distributionPoint) {
      Asn1BitString pointReasons = null;
      Asn1BitString issuingReasons;
      if (issuingPoint == null) {
         issuingReasons = null;
      } else {
         issuingReasons = (Asn1BitString)issuingPoint.withName("onlySomeReasons");
      }

      if (distributionPoint != null) {
         pointReasons = (Asn1BitString)distributionPoint.withName("reasons");
      }

      ReasonMask mask;
      if (issuingReasons != null && pointReasons != null) {
         mask = new ReasonMask(this, issuingReasons.toBitSet());
         mask.intersect(new ReasonMask(this, pointReasons.toBitSet()));
      } else {
         mask = issuingReasons != null ? new ReasonMask(this, issuingReasons.toBitSet()) : (pointReasons != null ? new ReasonMask(this, pointReasons.toBitSet()) : new ReasonMask(this));
      }

      return mask;
   }

   /**
    * Builds a path from the given trust anchor to a certificate that can have signed the CRL. That
    * certificate's subject must equal the CRL issuer, it must carry the cRLSign key usage, and its
    * subject key identifier must equal the CRL's authority key identifier.
    */
   private PKIXCertPathBuilderResult buildCrlIssuerPath(X509CRL crl, TrustAnchor anchor) throws IOException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, CertPathBuilderException {
      X509CertSelector selector = new X509CertSelector();
      selector.setSubject(crl.getIssuerX500Principal().getEncoded());
      selector.setKeyUsage(CRL_SIGN_KEY_USAGE);
      byte[] authorityKeyId = X500NameEncoder.getAuthorityKeyId(crl);
      selector.setSubjectKeyIdentifier(authorityKeyId);
      HashSet anchors = new HashSet();
      anchors.add(anchor);
      PKIXBuilderParameters parameters = new PKIXBuilderParameters(anchors, selector);
      parameters.setTargetCertConstraints(selector);
      parameters.setCertStores(this.pkixParameters.getCertStores());
      // Adds the certificates of the path under check as a search source, so an issuer that
      // appears in that path can serve as the CRL signer.
      parameters.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(this.certPath.getCertificates()), ProviderFactory.getProvider(this.context, CipherProvider.allowed)));
      CertPathBuilderWrapper builder = new CertPathBuilderWrapper(this.context, this.certStores, crl);
      return (PKIXCertPathBuilderResult)builder.engineBuild(parameters);
   }

   /**
    * revocationParameters must be a CRLParameters, otherwise the cast throws ClassCastException. A
    * CertStoreException is turned into InvalidAlgorithmParameterException, and only its message is
    * kept.
    */
   private Set getCrls(X509CRLSelector selector) throws InvalidAlgorithmParameterException {
      try {
         return (Set)((CRLParameters)this.revocationParameters).getCRLs(selector);
      } catch (CertStoreException e) {
         throw new InvalidAlgorithmParameterException(e.getMessage());
      }
   }

   private void clearStatusMessage() {
      this.statusMessage = "";
   }

   /**
    * Returns true when there is no issuer certificate to compare with. Arrays.equals also gives
    * true when both identifiers are absent (both null).
    */
   private boolean matchesAuthorityKeyId(X509CRL crl, X509Certificate issuerCert) {
      if (issuerCert == null) {
         return true;
      } else {
         byte[] crlKeyId = X500NameEncoder.getAuthorityKeyId(crl);
         byte[] certKeyId = X500NameEncoder.getSubjectKeyIdentifier(issuerCert);
         return Arrays.equals(crlKeyId, certKeyId);
      }
   }

   /**
    * Picks the key that should have signed the CRL and verifies the signature with it. For a
    * direct CRL whose authority key identifier matches the next certificate in the path, that
    * certificate's key is used, after confirming it may sign CRLs; a missing key-usage extension
    * is accepted. In every other case a separate path to the CRL issuer is built and its end key
    * is used. Any GeneralSecurityException or IOException, including a failed path build, yields
    * false.
    */
   private boolean verifyCrlSignature(X509CRL crl, boolean indirect, PublicKey issuerKey, X509Certificate issuerCert, TrustAnchor anchor) {
      if (crl.equals(this.crl)) {
         return true;
      } else {
         try {
            this.crlSigningKey = issuerKey;
            if (!indirect && issuerCert != null && this.matchesAuthorityKeyId(crl, issuerCert)) {
               boolean[] keyUsage = issuerCert.getKeyUsage();
               // the issuer must be allowed to sign CRLs
               if (keyUsage != null && !keyUsage[6]) {
                  return false;
               }
            } else {
               PKIXCertPathBuilderResult result = this.buildCrlIssuerPath(crl, anchor);
               this.crlSigningKey = result.getPublicKey();
            }

            // When the PKIX parameters name a signature provider, verification uses it; otherwise
            // the default provider lookup applies.
            if (this.pkixParameters.getSigProvider() != null) {
               crl.verify(this.crlSigningKey, this.pkixParameters.getSigProvider());
            } else {
               crl.verify(this.crlSigningKey);
            }

            return true;
         } catch (GeneralSecurityException | IOException e) {
            return false;
         }
      }
   }

   /**
    * Decides whether the CRL's issuing distribution point name and the certificate's distribution
    * point name share at least one name. A relative name is first expanded under the CRL issuer
    * into an X500Principal and then compared with the directoryName entries (GeneralName type 4)
    * of the full-name list. Two relative names are compared directly. Any other pair of kinds
    * gives false.
    */
   private boolean issuerNamesIntersect(X500Principal issuer, Asn1Value pointName, Asn1Value certPointName) {
      // kind 0 holds full names, kind 1 a name relative to the issuer
      int pointKind = Asn1Util.getKind(pointName.getTagValue().getTag());
      int certPointKind = Asn1Util.getKind(certPointName.getTagValue().getTag());
      if (pointKind == 0 && certPointKind == 0) {
         for(int i = 0; i < pointName.size(); ++i) {
            GeneralName2 name = new GeneralName2(pointName.elementAt(i));

            for(int j = 0; j < certPointName.size(); ++j) {
               if (name.equals(new GeneralName2(certPointName.elementAt(j)))) {
                  return true;
               }
            }
         }
      } else {
         X500Principal principal;
         int i;
         GeneralName2 name;
         if (pointKind == 1 && certPointKind == 0) {
            principal = X500NameEncoder.toPrincipal(issuer, pointName);

            for(i = 0; i < certPointName.size(); ++i) {
               name = new GeneralName2(certPointName.elementAt(i));
               if (name.getType() == 4 && name.getDirectoryName().equals(principal)) {
                  return true;
               }
            }
         } else if (pointKind == 0 && certPointKind == 1) {
            principal = X500NameEncoder.toPrincipal(issuer, certPointName);

            for(i = 0; i < pointName.size(); ++i) {
               name = new GeneralName2(pointName.elementAt(i));
               if (name.getType() == 4 && name.getDirectoryName().equals(principal)) {
                  return true;
               }
            }
         } else if (pointKind == 1 && certPointKind == 1) {
            return pointName.equals(certPointName);
         }
      }

      return false;
   }

   /**
    * Used when the certificate's distribution point gives no name of its own. A full-name list
    * matches if one of its directoryName entries equals the certificate's issuer, or if one of its
    * names is in the collection that X500NameEncoder.getSubjectAltNames returns for the
    * certificate. A relative name matches if, expanded under the CRL issuer, it equals the
    * certificate's issuer.
    */
   private boolean issuerMatchesDistributionPoint(X500Principal issuer, Asn1Value pointName, X509Certificate certificate) {
      int kind = Asn1Util.getKind(pointName.getTagValue().getTag());
      int i;
      GeneralName2 name;
      if (kind == 0) {
         for(i = 0; i < pointName.size(); ++i) {
            name = new GeneralName2(pointName.elementAt(i));
            if (name.getType() == 4 && certificate.getIssuerX500Principal().equals(name.getDirectoryName())) {
               return true;
            }

            Collection altNames = X500NameEncoder.getSubjectAltNames(certificate, false);
            if (altNames.contains(name)) {
               return true;
            }
         }

         return false;
      } else {
         X500Principal principal = X500NameEncoder.toPrincipal(issuer, pointName);
         X500Principal certIssuer = certificate.getIssuerX500Principal();
         return principal.equals(certIssuer);
      }
   }

   /**
    * Applies the issuing distribution point restrictions. An indirect CRL is in scope only if it
    * has an issuing distribution point with indirectCRL set to true. A direct CRL without that
    * extension is always in scope. Otherwise the names must match and the only-user, only-CA and
    * only-attribute flags must allow this certificate.
    */
   private boolean isCrlScopeApplicable(X500Principal issuer, Asn1Value issuingPoint, boolean indirect, X509Certificate certificate, Asn1Value distributionPoint) {
      if (indirect) {
         if (issuingPoint == null) {
            return false;
         }

         BooleanValue indirectCrl = (BooleanValue)issuingPoint.withName("indirectCRL");
         if (indirectCrl == null || !indirectCrl.getBoolean()) {
            return false;
         }
      }

      Asn1Value pointName;
      BooleanValue flag;
      if (issuingPoint != null) {
         pointName = issuingPoint.withName("distributionPoint");
         if (pointName != null) {
            if (distributionPoint == null) {
               if (!this.issuerMatchesDistributionPoint(issuer, pointName, certificate)) {
                  return false;
               }
            } else {
               Asn1Value certPointName = distributionPoint.withName("distributionPoint");
               if (certPointName != null) {
                  if (!this.issuerNamesIntersect(issuer, pointName, certPointName)) {
                     return false;
                  }
               } else if (!this.issuerMatchesDistributionPoint(issuer, pointName, certificate)) {
                  return false;
               }
            }
         }

         flag = (BooleanValue)issuingPoint.withName("onlyContainsUserCerts");
         if (flag != null) {
            // getBasicConstraints returns -1 for a certificate that is not a CA. So a CRL marked
            // onlyContainsUserCerts rejects a CA certificate whose path length is 0, and
            // onlyContainsCACerts rejects an end-entity certificate.
            int basicConstraints = certificate.getBasicConstraints();
            if (flag.getBoolean() && basicConstraints != -1) {
               return false;
            }
         }

         flag = (BooleanValue)issuingPoint.withName("onlyContainsCACerts");
         if (flag != null) {
            int basicConstraints = certificate.getBasicConstraints();
            if (flag.getBoolean() && basicConstraints == -1) {
               return false;
            }
         }

         flag = (BooleanValue)issuingPoint.withName("onlyContainsAttributeCerts");
         if (flag != null && flag.getBoolean()) {
            return false;
         }
      }

      return true;
   }

   /**
    * Returns the certificate that follows the given one in the path (its issuer in the usual
    * order, where the path runs from the target toward the anchor), or null when the given
    * certificate is the last one.
    */
   private X509Certificate getNextCertInPath(X509Certificate certificate) {
      List certificates = this.certPath.getCertificates();
      int index = certificates.indexOf(certificate);
      return index == certificates.size() - 1 ? null : (X509Certificate)certificates.get(index + 1);
   }

   /**
    * Chooses whose CRLs to fetch. If the distribution point names a cRLIssuer, the CRL is indirect
    * and that issuer is used; otherwise the certificate's own issuer is used and the CRL is
    * direct. A null distribution point always takes the direct branch.
    */
   int checkDistributionPoint(X509Certificate certificate, ReasonMask reasonMask, Asn1Value distributionPoint, PublicKey issuerKey, TrustAnchor anchor, Date date) throws InvalidAlgorithmParameterException {
      X500Principal issuer;
      boolean indirect;
      Asn1Value crlIssuer;
      if (distributionPoint != null && (crlIssuer = distributionPoint.withName("cRLIssuer")) != null) {
         issuer = X500NameEncoder.getCrlIssuer(crlIssuer);
         if (issuer == null) {
            // Returns NOT_REVOKED without adding any reasons, so unless other CRLs cover
            // everything, validate ends with "unknown" and this message.
            this.statusMessage = "CRLDistributionPoints extension does not contain a CRLIssuer";
            return -1;
         }

         indirect = true;
      } else {
         issuer = certificate.getIssuerX500Principal();
         indirect = false;
      }

      X509CRLSelector selector = new X509CRLSelector();

      try {
         selector.addIssuerName(issuer.getEncoded());
      } catch (IOException e) {
         // The IOException is turned into an unchecked Error, so the method does not need to
         // declare it.
         throw new Error();
      }

      Set crls = this.getCrls(selector);
      return this.checkCrls(certificate, reasonMask, distributionPoint, issuerKey, anchor, indirect, issuer, crls, date);
   }

   /**
    * Checks candidates in iteration order until the set runs out, the mask is full, or one
    * candidate lists the certificate. A candidate's reasons are merged into the shared mask only
    * after it passes the freshness, scope, new-reason, signature and Suite B checks. For example,
    * with an empty mask, a fresh direct CRL without an issuing distribution point covers all nine
    * reasons, so if it does not list the certificate the loop stops with the mask full. An empty
    * set returns NOT_REVOKED and leaves the mask unchanged.
    */
   int checkCrls(X509Certificate certificate, ReasonMask reasonMask, Asn1Value distributionPoint, PublicKey issuerKey, TrustAnchor anchor, boolean indirect, X500Principal issuer, Set crls, Date date) {
      if (crls.isEmpty()) {
         return -1;
      } else {
         Iterator iterator = crls.iterator();
         int reason = -1;

         while(iterator.hasNext() && !reasonMask.isFull() && reason == -1) {
            X509CRL candidate = (X509CRL)iterator.next();
            Date nextUpdate = candidate.getNextUpdate();
            if (nextUpdate != null && nextUpdate.before(date)) {
               this.statusMessage = "CRL was outdated.";
            } else {
               Asn1Value issuingPoint = X500NameEncoder.getExtension(candidate, ObjectIdentifier.ISSUING_DISTRIBUTION_POINT);
               if (!this.isCrlScopeApplicable(issuer, issuingPoint, indirect, certificate, distributionPoint)) {
                  this.clearStatusMessage();
               } else {
                  ReasonMask crlReasons = this.buildReasonMask(issuingPoint, distributionPoint);
                  // A CRL whose reasons are all already covered is skipped before its signature is
                  // checked.
                  boolean addsReasons = reasonMask.addsReasons(crlReasons);
                  if (!addsReasons) {
                     this.clearStatusMessage();
                  } else {
                     boolean verified = this.verifyCrlSignature(candidate, indirect, issuerKey, this.getNextCertInPath(certificate), anchor);
                     if (!verified) {
                        this.statusMessage = "CRL path validation failed.";
                     } else {
                        boolean compliant = this.isSuiteBCompliant(candidate);
                        if (!compliant) {
                           this.statusMessage = "CRL was not SuiteB compliant.";
                        } else {
                           reason = this.getRevocationReason(candidate, certificate, indirect);
                           // a CRL with unsupported critical extensions does not cover its reasons
                           if (reason == -1 && candidate.hasUnsupportedCriticalExtension()) {
                              continue;
                           }

                           reasonMask.merge(crlReasons);
                        }
                     }
                  }
               }
            }
         }

         return reason;
      }
   }

   @Override
   public ResponseStatus validate(X509Certificate certificate, TrustAnchorContext trustContext, Date date) throws InvalidAlgorithmParameterException {
      Asn1Value distributionPoints = X500NameEncoder.getExtension(certificate, ObjectIdentifier.CRL_DISTRIBUTION_POINTS);
      int count = distributionPoints == null ? 0 : distributionPoints.size();
      // The mask starts empty and is shared by every distribution point pass and by the final
      // issuer-only pass.
      ReasonMask reasonMask = new ReasonMask(this, new BitSet());

      int reason;
      for(int i = 0; i < count; ++i) {
         reason = this.checkDistributionPoint(certificate, reasonMask, distributionPoints.elementAt(i), trustContext.getPublicKey(), trustContext.getTrustAnchor(), date);
         if (reason != -1) {
            return new ResponseStatus(1, MessageUtils.builder("Certificate has been revoked: reason ").append(RevocationReasons.REASON_NAMES.get(reason)).append(".").append(this.getSubjectDescription(certificate)).toString(), ObjectIdentifier.CRL_DISTRIBUTION_POINTS);
         }

         if (reasonMask.isFull()) {
            return new ResponseStatus(0, (String)null, ObjectIdentifier.CRL_DISTRIBUTION_POINTS);
         }
      }

      // Runs even when the certificate has distribution points, because those passes may have left
      // reasons uncovered; a null distribution point makes this a direct lookup by the
      // certificate's issuer.
      reason = this.checkDistributionPoint(certificate, reasonMask, (Asn1Value)null, trustContext.getPublicKey(), trustContext.getTrustAnchor(), date);
      if (reason != -1) {
         return new ResponseStatus(1, MessageUtils.builder("Certificate has been revoked: reason ").append(RevocationReasons.REASON_NAMES.get(reason)).append(".").append(this.getSubjectDescription(certificate)).toString(), ObjectIdentifier.CRL_DISTRIBUTION_POINTS);
      } else {
         return reasonMask.isFull() ? new ResponseStatus(0, (String)null, ObjectIdentifier.CRL_DISTRIBUTION_POINTS) : new ResponseStatus(2, MessageUtils.builder("Certificate revocation status unknown: ").append(this.statusMessage).append(this.getSubjectDescription(certificate)).toString(), ObjectIdentifier.CRL_DISTRIBUTION_POINTS);
      }
   }

   String getSubjectDescription(X509Certificate certificate) {
      return MessageUtils.builder(" Subject of Certificate: ").append(certificate.getSubjectX500Principal().getName()).toString();
   }

   /**
    * The base checker accepts every CRL; the Suite B subclass overrides this.
    */
   boolean isSuiteBCompliant(X509CRL crl) {
      return true;
   }

   /**
    * Set of revocation reason positions 0 through 8. It is built either as all nine bits or as a
    * copy of a given BitSet, so changing the caller's set later does not change the mask.
    */
   class ReasonMask {
      private final BitSet reasons;
      final CrlRevocationChecker checker;
      private static final int REASON_COUNT = 9;

      ReasonMask(CrlRevocationChecker checker) {
         this.checker = checker;
         this.reasons = new BitSet(9);
         this.reasons.set(0, 9);
      }

      ReasonMask(CrlRevocationChecker checker, BitSet reasons) {
         this.checker = checker;
         this.reasons = (BitSet)reasons.clone();
      }

      void intersect(ReasonMask other) {
         this.reasons.and(other.reasons);
      }

      boolean isFull() {
         // Full means exactly bits 0 through 8 are set. For example, {0..8} has length 9 and
         // cardinality 9, while an extra bit 9 would make the length 10, so the mask would not
         // count as full.
         return this.reasons.length() == 9 && this.reasons.cardinality() == 9;
      }

      void merge(ReasonMask other) {
         this.reasons.or(other.reasons);
      }

      /**
       * Returns true when the other mask has at least one bit that this mask lacks; this mask
       * itself is not changed.
       */
      boolean addsReasons(ReasonMask other) {
         BitSet combined = (BitSet)this.reasons.clone();
         combined.or(other.reasons);
         return !combined.equals(this.reasons);
      }
   }
}
