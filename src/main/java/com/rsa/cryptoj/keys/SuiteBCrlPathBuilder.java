/*
 * Certificate path builder whose createValidator supplies a SuiteBPathValidator built from this
 * builder's context, collected certificates and the CRL passed to the three-argument constructor.
 */
package com.rsa.cryptoj.keys;

import java.security.cert.X509CRL;
import java.util.List;

public class SuiteBCrlPathBuilder extends CertPathBuilderWrapper {
   public SuiteBCrlPathBuilder(SecurityContext context, List certStores) {
      super(context, certStores);
   }

   SuiteBCrlPathBuilder(SecurityContext context, List certStores, X509CRL crl) {
      super(context, certStores, crl);
   }

   @Override
   protected PathValidator createValidator() {
      return new SuiteBPathValidator(this.context, this.certificates, this.crl);
   }
}
