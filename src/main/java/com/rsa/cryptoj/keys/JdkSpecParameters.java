/*
 * Holds domain parameters as one JDK spec object of the type given to the constructor. engineInit
 * stores a spec only after checking its class. engineGetParameterSpec hands back that same object
 * for any requested class the stored type can be assigned to. ClearSignatureParams passed to
 * either method drops the stored spec instead.
 */
package com.rsa.cryptoj.keys;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Base for domain parameters held as the JDK's own spec class (DH, DSA) and encoded as an ASN.1
 * SEQUENCE; subclasses give the encoding.
 */
abstract class JdkSpecParameters<S extends AlgorithmParameterSpec> extends AbstractAlgParams {
   private final Class<S> specType;
   S spec;

   JdkSpecParameters(Class<S> specType) {
      this.specType = specType;
   }

   @Override
   protected String getFormatName() {
      return "ASN.1";
   }

   @Override
   void clearState() {
      this.spec = null;
   }

   @Override
   protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass) throws InvalidParameterSpecException {
      if (specClass == ClearSignatureParams.class) {
         this.clearState();
         return null;
      } else if (!specClass.isAssignableFrom(specType)) {
         throw new InvalidParameterSpecException(invalidSpecMessage);
      } else {
         return this.spec;
      }
   }

   @Override
   protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
      if (spec instanceof ClearSignatureParams) {
         this.clearState();
      } else if (!specType.isInstance(spec)) {
         throw new InvalidParameterSpecException(invalidSpecMessage);
      } else {
         this.spec = specType.cast(spec);
      }
   }
}
