/*
 * Certificate path validator SPI that creates a new PkixPathValidator with no preset CRL for each
 * engineValidate call and hands it the path and parameters. A debug line is logged first when
 * DebugLogger is enabled. An Asn1Exception from decoding a certificate or CRL extension is
 * rethrown as a CertPathValidatorException wrapping a CertificateParsingException, so callers see
 * only the exception types this SPI declares.
 */
package com.rsa.cryptoj.keys;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertPathValidatorSpi;
import java.security.cert.CertificateParsingException;
import java.util.List;

public class PkixValidatorSpi extends CertPathValidatorSpi {
   private final SecurityContext context;
   private final List certStores;
   private final DebugLogger logger;

   public PkixValidatorSpi(SecurityContext context, List certStores) {
      this.context = context;
      this.certStores = certStores;
      this.logger = new DebugLogger();
   }

   @Override
   public CertPathValidatorResult engineValidate(CertPath path, CertPathParameters parameters) throws InvalidAlgorithmParameterException, CertPathValidatorException {
      if (DebugLogger.isEnabled()) {
         this.logger.log("PKIX Validator engineValidate()");
      }

      // The null argument means there is no CRL that signature verification should treat as
      // already verified.
      PkixPathValidator validator = new PkixPathValidator(this.context, this.certStores, null);

      try {
         return validator.validate(path, parameters);
      } catch (Asn1Exception e) {
         throw new CertPathValidatorException(new CertificateParsingException("Decoding a certificate or CRL extension failed during validation."));
      }
   }
}
