/*
 * Holds a PBE salt and iteration count. They are encoded and decoded as the named ASN.1 structure
 * pkcs-12PbeParams, with fields salt and iterations, and are handed to callers as a
 * PBEParameterSpec. Passing ClearSignatureParams to engineInit, or asking for it as the spec
 * class, wipes the salt and zeroes the count.
 */
package com.rsa.cryptoj.keys;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.PBEParameterSpec;

public final class PbeParameters extends AbstractAlgParams {
   private static final String ASN1_NAME = "pkcs-12PbeParams";
   private static final String FORMAT_NAME = "PBEParameters";
   private byte[] salt;
   private int iterationCount;

   @Override
   protected String getFormatName() {
      return "PBEParameters";
   }

   @Override
   void decodeBytes(byte[] encoded) throws IOException {
      // Input that is null or shorter than 2 bytes is refused before parsing, and every parse
      // failure gives the same message.
      if (encoded != null && encoded.length >= 2) {
         try {
            SequenceValue sequence = (SequenceValue)Asn1Util.decodeNamed("pkcs-12PbeParams", encoded, 0);
            this.salt = ((Asn1OctetString)sequence.withName("salt")).getOctets();
            this.iterationCount = ((Asn1Integer)sequence.withName("iterations")).intValue();
         } catch (Asn1Exception e) {
            throw new IOException("Invalid BER encoding.");
         }
      } else {
         throw new IOException("Invalid BER encoding.");
      }
   }

   @Override
   byte[] encodeBytes() {
      // Field order must follow the structure: the salt first, then the count boxed as an Integer.
      List fields = new ArrayList();
      fields.add(this.salt);
      fields.add(Integer.valueOf(this.iterationCount));
      Asn1Value value = (Asn1Value)Asn1Util.createNamed("pkcs-12PbeParams", fields);
      return Asn1Util.encode(value);
   }

   @Override
   void clearState() {
      SensitiveDataWiper.clear(this.salt);
      // The count is also reset to 0, so a cleared object reports no iterations.
      this.iterationCount = 0;
   }

   @Override
   protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass) throws InvalidParameterSpecException {
      if (specClass == ClearSignatureParams.class) {
         this.clearState();
         return null;
      } else if (PBEParameterSpec.class != specClass) {
         throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
      } else {
         return new PBEParameterSpec(this.salt, this.iterationCount);
      }
   }

   @Override
   protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
      if (spec instanceof ClearSignatureParams) {
         this.clearState();
      } else if (!(spec instanceof PBEParameterSpec)) {
         throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
      } else {
         PBEParameterSpec pbeSpec = (PBEParameterSpec)spec;
         // The salt and count are taken from the spec without range checks, so a zero or negative
         // count is stored as given.
         this.salt = pbeSpec.getSalt();
         this.iterationCount = pbeSpec.getIterationCount();
      }
   }
}
