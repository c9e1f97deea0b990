/*
 * Strict CRL profile that runs the common CRL profile check and then the critical-extension check.
 * Either check can throw CRLCreationException.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.IssuerInformation;
import com.rsa.jsafe.crl.CRLCreationException;
import com.rsa.jsafe.crl.CRLCreationParameterSpec;

public final class StrictCrlRules extends CrlProfileValidator {
   @Override
   public String getProfileName() {
      return "X.509-Strict";
   }

   @Override
   public void validate(IssuerInformation information, CRLCreationParameterSpec spec, Asn1Value value) throws CRLCreationException {
      CrlProfileValidator.checkCrlProfile(information, spec, value);
      CrlProfileValidator.checkCriticalExtensions(spec);
   }
}
