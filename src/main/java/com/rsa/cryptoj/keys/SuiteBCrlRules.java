/*
 * Suite B CRL profile: it runs the common CRL profile check, then the Suite B requirements, then
 * the critical-extension check. The first check that fails throws CRLCreationException.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.IssuerInformation;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.crl.CRLCreationException;
import com.rsa.jsafe.crl.CRLCreationParameterSpec;

public final class SuiteBCrlRules extends CrlProfileValidator {
   /**
    * Maps the signature algorithm to an identifier before checking for the issuer certificate,
    * which must be present because the key test reads its public key. The algorithm and key must
    * then pass the Suite B test, and the Authority Key Identifier must not be among the critical
    * extensions.
    */
   static void checkSuiteBRequirements(IssuerInformation information, CRLCreationParameterSpec spec) throws CRLCreationException {
      ObjectIdentifier2 signatureOid = AlgorithmMapper.signatureOid(information.getSignatureAlgorithm());
      if (information.getIssuerCertificate() == null) {
         throw new CRLCreationException("IssuerInformation does not contain the ca certificate.");
      } else if (!SuiteBValidator.isSuiteBKeyAlgorithm(signatureOid, information.getIssuerCertificate().getPublicKey())) {
         throw new CRLCreationException("Invalid signature algorithm or CA key for Suite B");
      } else if (spec.getExtensions().getCriticalExtOIDS().contains(ObjectID.AUTH_KEY_ID_EXTN)) {
         throw new CRLCreationException("Authority Key Identifier MUST be a non-critical extension");
      }
   }

   @Override
   public String getProfileName() {
      return "X.509-SuiteB";
   }

   @Override
   public void validate(IssuerInformation information, CRLCreationParameterSpec spec, Asn1Value value) throws CRLCreationException {
      CrlProfileValidator.checkCrlProfile(information, spec, value);
      checkSuiteBRequirements(information, spec);
      CrlProfileValidator.checkCriticalExtensions(spec);
   }
}
