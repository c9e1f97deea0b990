/*
 * PKIX path validator variant for Suite B. Its CRL checks use SuiteBCrlRevocationChecker, and a
 * certificate is accepted only when SuiteBChecker finds it compliant with the working public key.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jcp.SuiteBChecker;
import com.rsa.jsafe.provider.CRLParameters;

import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.X509CRL;
import java.util.List;

class SuiteBPathValidator extends PkixPathValidator {
   SuiteBPathValidator(SecurityContext context, List certStores, X509CRL crl) {
      super(context, certStores, crl);
   }

   @Override
   CrlRevocationChecker createCrlChecker(CertPath path, CRLParameters parameters) {
      return new SuiteBCrlRevocationChecker(this.context, this.providers, this.pkixParameters, parameters, path, this.crl);
   }

   @Override
   boolean isValidDepth(int depth) throws CertPathValidatorException {
      // The depth is ignored, so every certificate in the path gets the same check.
      return SuiteBChecker.isSuiteBCompliant(this.currentCert, this.workingPublicKey);
   }
}
