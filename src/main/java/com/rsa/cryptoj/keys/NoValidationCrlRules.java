/*
 * CRL profile whose validate accepts every request without looking at the issuer, spec or value.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.IssuerInformation;
import com.rsa.jsafe.crl.CRLCreationParameterSpec;

public final class NoValidationCrlRules extends CrlProfileValidator {
   @Override
   public String getProfileName() {
      return "X.509-NoValidation";
   }

   @Override
   public void validate(IssuerInformation information, CRLCreationParameterSpec spec, Asn1Value value) {
   }
}
