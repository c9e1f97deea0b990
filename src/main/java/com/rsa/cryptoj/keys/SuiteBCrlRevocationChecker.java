/*
 * CRL revocation checker that also requires each accepted CRL to pass SuiteBChecker, using the
 * crlSigningKey that the base class recorded while verifying that CRL's signature. checkCrls calls
 * isSuiteBCompliant only after verification succeeds, so the key belongs to the current CRL.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jcp.SuiteBChecker;
import com.rsa.jsafe.provider.CRLParameters;

import java.security.cert.CertPath;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CRL;
import java.util.List;

public final class SuiteBCrlRevocationChecker extends CrlRevocationChecker {
   SuiteBCrlRevocationChecker(SecurityContext context, List certStores, PKIXParameters pkixParameters, CRLParameters crlParameters, CertPath certPath, X509CRL crl) {
      super(context, certStores, pkixParameters, crlParameters, certPath, crl);
   }

   @Override
   boolean isSuiteBCompliant(X509CRL crl) {
      return SuiteBChecker.isSuiteBCompliant(crl, this.crlSigningKey);
   }
}
