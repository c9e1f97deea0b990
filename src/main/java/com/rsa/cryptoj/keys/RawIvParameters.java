/*
 * Base class for parameters kept as one raw byte array in the field iv. decodeBytes and
 * encodeBytes pass the bytes through ByteUtil.copy with no ASN.1 structure. Subclasses reinterpret
 * the array for their own spec types and fall back here for IvParameterSpec.
 */
package com.rsa.cryptoj.keys;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public abstract class RawIvParameters extends AbstractAlgParams {
   byte[] iv;

   @Override
   protected String getFormatName() {
      return "RAW";
   }

   @Override
   void decodeBytes(byte[] encoded) throws IOException {
      this.iv = ByteUtil.copy(encoded);
   }

   @Override
   byte[] encodeBytes() {
      return ByteUtil.copy(this.iv);
   }

   @Override
   final void clearState() {
      SensitiveDataWiper.clear(this.iv);
   }

   @Override
   protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass) throws InvalidParameterSpecException {
      // The whole stored array is handed out as the IV, whatever layout a subclass gave it.
      if (specClass == IvParameterSpec.class) {
         return new IvParameterSpec(this.iv);
      } else {
         throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
      }
   }

   @Override
   protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
      // A null spec is ignored, and the current bytes are kept.
      if (spec == null) {
         return;
      }

      if (spec instanceof ClearSignatureParams) {
         this.clearState();
      } else {
         if (!(spec instanceof IvParameterSpec)) {
            throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
         }

         this.iv = ((IvParameterSpec)spec).getIV();
      }

   }
}
