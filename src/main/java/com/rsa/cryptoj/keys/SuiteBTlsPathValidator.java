/*
 * PKIX path validator variant for Suite B TLS. It applies Suite B rules only at depths 0 and 1 and
 * uses SuiteBCrlRevocationChecker for CRL checks. At depth 0 the certificate's signature must meet
 * Suite B under the working public key, the certificate itself must qualify, and its key's curve
 * order must be compatible with the working key. At depth 1 only the certificate is checked, and
 * every deeper certificate passes.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.provider.CRLParameters;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

class SuiteBTlsPathValidator extends PkixPathValidator {
   SuiteBTlsPathValidator(SecurityContext context, List certStores, X509CRL crl) {
      super(context, certStores, crl);
   }

   /**
    * Uses an existing X509CertImpl as it is; any other certificate is parsed again from its DER
    * encoding. Any failure becomes a CertPathValidatorException.
    */
   private X509CertImpl toCertImpl(X509Certificate certificate) throws CertPathValidatorException {
      try {
         return certificate instanceof X509CertImpl ? (X509CertImpl)certificate : CertificateParser.parse(ByteBuffer.wrap(certificate.getEncoded()));
      } catch (Exception e) {
         throw new CertPathValidatorException("Unable to check certificate for SuiteB compliance.", e);
      }
   }

   @Override
   CrlRevocationChecker createCrlChecker(CertPath path, CRLParameters parameters) {
      return new SuiteBCrlRevocationChecker(this.context, this.providers, this.pkixParameters, parameters, path, this.crl);
   }

   @Override
   boolean isValidDepth(int depth) throws CertPathValidatorException {
      X509CertImpl certImpl;
      if (depth == 0) {
         try {
            certImpl = this.toCertImpl(this.currentCert);
            return SuiteBValidator.isSuiteBSignature(certImpl, this.workingPublicKey) && SuiteBValidator.isSuiteBCertificate(certImpl) && SuiteBValidator.isCurveOrderCompatible(certImpl.getPublicKey(), this.workingPublicKey);
         } catch (InvalidKeyException e) {
            // An InvalidKeyException from the depth-0 checks is reported as a key that is not an
            // elliptic-curve public key.
            throw new CertPathValidatorException("Unsupported PublicKey object: must be instance of java.security.ECPublicKey", e);
         }
      } else if (depth == 1) {
         certImpl = this.toCertImpl(this.currentCert);
         return SuiteBValidator.isSuiteBCertificate(certImpl);
      } else {
         return true;
      }
   }
}
