/*
 * Certificate path builder whose createValidator supplies a SuiteBTlsPathValidator, built from
 * this builder's context, collected certificates and the CRL passed to the three-argument
 * constructor.
 */
package com.rsa.cryptoj.keys;

import java.security.cert.X509CRL;
import java.util.List;

public class CrlPathBuilder extends CertPathBuilderWrapper {
   public CrlPathBuilder(SecurityContext context, List certStores) {
      super(context, certStores);
   }

   /**
    * The CRL given here is handed to the validator that createValidator returns.
    */
   CrlPathBuilder(SecurityContext context, List certStores, X509CRL crl) {
      super(context, certStores, crl);
   }

   @Override
   protected PathValidator createValidator() {
      return new SuiteBTlsPathValidator(this.context, this.certificates, this.crl);
   }
}
