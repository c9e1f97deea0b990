/*
 * Holds RSA-PSS settings as either the provider's PSSParameterSpec or the JDK's
 * java.security.spec.PSSParameterSpec, whichever engineInit received, and converts between the two
 * on request. Encoding and decoding are not supported and always throw. Clearing calls
 * clearSensitiveData only when the provider type is stored.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.provider.PSSParameterSpec;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class PssParameters extends AbstractAlgParams {
   private static final String FORMAT_NAME = "PSSParameters";
   private static final String ERROR_MESSAGE = "Not supported.";
   private AlgorithmParameterSpec spec;

   @Override
   protected String getFormatName() {
      return "PSSParameters";
   }

   @Override
   void decodeBytes(byte[] encoded) throws IOException {
      // Any attempt to read the parameters from bytes fails with "Not supported.".
      throw new IOException("Not supported.");
   }

   @Override
   byte[] encodeBytes() throws IOException {
      throw new IOException("Not supported.");
   }

   @Override
   void clearState() {
      if (this.spec instanceof PSSParameterSpec) {
         PSSParameterSpec pssSpec = (PSSParameterSpec)this.spec;
         pssSpec.clearSensitiveData();
      }

   }

   @Override
   protected byte[] engineGetEncoded() throws IOException {
      // The request without a format is routed through the overload that takes a format, passing
      // null.
      return this.engineGetEncoded((String)null);
   }

   @Override
   protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass) throws InvalidParameterSpecException {
      // Requests are answered from whichever type is stored; an unmatched combination, or no
      // stored spec, falls through to the exception below.
      if (this.spec instanceof PSSParameterSpec) {
         PSSParameterSpec pssSpec = (PSSParameterSpec)this.spec;
         if (specClass == PSSParameterSpec.class) {
            return pssSpec;
         }

         if (specClass == java.security.spec.PSSParameterSpec.class) {
            return pssSpec.getJCEParameters();
         }
      } else if (this.spec instanceof java.security.spec.PSSParameterSpec) {
         java.security.spec.PSSParameterSpec jceSpec = (java.security.spec.PSSParameterSpec)this.spec;
         if (specClass == java.security.spec.PSSParameterSpec.class) {
            return jceSpec;
         }

         if (specClass == PSSParameterSpec.class) {
            // Only the salt length and trailer field are carried across, and the JDK spec's digest
            // and MGF settings are not passed on.
            return new PSSParameterSpec(jceSpec.getSaltLength(), jceSpec.getTrailerField());
         }
      }

      throw new InvalidParameterSpecException("Could not build an AlgorithmParameterSpec.");
   }

   @Override
   protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
      if (spec instanceof ClearSignatureParams) {
         this.clearState();
      } else if (!(spec instanceof PSSParameterSpec) && !(spec instanceof java.security.spec.PSSParameterSpec)) {
         throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
      } else {
         // The previous spec is cleared before it is replaced, whereas a ClearSignatureParams spec
         // clears the old reference but keeps it.
         this.clearState();
         this.spec = spec;
      }
   }
}
