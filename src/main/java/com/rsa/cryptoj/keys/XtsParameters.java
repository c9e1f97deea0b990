/*
 * Stores XTS parameters as a raw byte array. When asked for the provider's XTSParameterSpec, it
 * splits the array into its fixed-length parts. Any other spec class or spec goes to
 * RawIvParameters.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.provider.XTSParameterSpec;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class XtsParameters extends RawIvParameters {
   @Override
   protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass) throws InvalidParameterSpecException {
      if (specClass == XTSParameterSpec.class) {
         // Stored layout: 16 leading bytes followed by a 4-byte number.
         byte[] leading = new byte[16];
         System.arraycopy(this.iv, 0, leading, 0, leading.length);
         // Reading 4 bytes at offset 16 means the stored array must hold at least 20 bytes.
         int number = ByteUtil.readInt(this.iv, 16, 4);
         return new XTSParameterSpec(leading, number);
      } else {
         return super.engineGetParameterSpec(specClass);
      }
   }

   @Override
   protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
      if (spec instanceof XTSParameterSpec) {
         // The spec supplies its own byte layout through convertToIV.
         this.iv = ((XTSParameterSpec)spec).convertToIV();
      } else {
         super.engineInit(spec);
      }

   }

   @Override
   protected String engineToString() {
      return "XTSParameters";
   }
}
