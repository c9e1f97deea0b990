/*
 * Extends the raw-IV parameters to accept and produce ChaCha20ParameterSpec: engineInit stores its
 * nonce as the IV plus its counter, and engineGetParameterSpec rebuilds the spec from them, while
 * other spec types go to the superclass.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.provider.ChaCha20ParameterSpec;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * ChaCha20 parameters: the nonce, kept as the raw IV, and the counter (-1 when none was given).
 */
public class ChaCha20Parameters extends RawIvParameters {
   /**
    * Stays -1 when the parameters were set through the superclass, and a ChaCha20ParameterSpec
    * requested later then carries -1.
    */
   private int counter = -1;

   @Override
   protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass) throws InvalidParameterSpecException {
      // Exact class match, so a subclass of ChaCha20ParameterSpec is sent to the superclass here
      // even though engineInit accepts one through instanceof.
      if (specClass == ChaCha20ParameterSpec.class) {
         return new ChaCha20ParameterSpec(this.counter, this.iv);
      } else {
         return super.engineGetParameterSpec(specClass);
      }
   }

   @Override
   protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
      if (spec instanceof ChaCha20ParameterSpec) {
         this.iv = ((ChaCha20ParameterSpec)spec).getNonce();
         this.counter = ((ChaCha20ParameterSpec)spec).getCounterValue();
      } else {
         super.engineInit(spec);
      }
   }

   @Override
   protected String engineToString() {
      return "ChaCha20Parameters";
   }
}
