/*
 * Strict certificate profile: it rejects any requested compliance adjustment, then runs the
 * subject and issuer check, the extension check, the compliance-extension check and the
 * critical-extension check in that order. Any of these checks can throw CertCreationException.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.CertComplianceAdjustment;
import com.rsa.jsafe.cert.CertCreationException;
import com.rsa.jsafe.cert.CertCreationParameterSpec;
import com.rsa.jsafe.cert.IssuerInformation;

public final class StrictCertRules extends CertExtensionValidator {
   @Override
   public String getName2() {
      return "X.509 Strict";
   }

   @Override
   public void validate(IssuerInformation information, CertCreationParameterSpec spec, CertComplianceAdjustment adjustment, Asn1Value value) throws CertCreationException {
      // A non-empty adjustment fails at once, before any other check runs.
      if (!adjustment.isEmpty()) {
         throw new CertCreationException("Certificate compliance adjustments not allowed in strict mode");
      } else {
         CertExtensionValidator.checkSubjectAndIssuer(spec, information);
         CertExtensionValidator.checkExtensions(spec, information, value);
         CertExtensionValidator.checkComplianceExtensions(spec, spec.getExtensions(), adjustment.getChangeItems());
         CertExtensionValidator.checkCriticalExtensions(spec);
      }
   }
}
