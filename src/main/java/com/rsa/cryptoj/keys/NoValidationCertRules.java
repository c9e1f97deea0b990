/*
 * Certificate profile named "X.509 No Validation" that runs only the shared subject and issuer
 * check. It makes no extension or compliance checks.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.CertComplianceAdjustment;
import com.rsa.jsafe.cert.CertCreationException;
import com.rsa.jsafe.cert.CertCreationParameterSpec;
import com.rsa.jsafe.cert.IssuerInformation;

public final class NoValidationCertRules extends CertExtensionValidator {
   @Override
   public String getName2() {
      return "X.509 No Validation";
   }

   @Override
   public void validate(IssuerInformation information, CertCreationParameterSpec spec, CertComplianceAdjustment adjustment, Asn1Value value) throws CertCreationException {
      CertExtensionValidator.checkSubjectAndIssuer(spec, information);
   }
}
