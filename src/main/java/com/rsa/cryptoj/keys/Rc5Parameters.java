/*
 * Holds an RC5 version, round count, word size and optional IV, exchanged as an RC5ParameterSpec
 * and encoded as the ASN.1 sequence RC5-CBC-Parameters. The word size is stored in the sequence's
 * blockSizeInBits field. The IV element is written and read only when present.
 * ClearSignatureParams wipes the IV and zeroes the three numbers.
 */
package com.rsa.cryptoj.keys;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.RC5ParameterSpec;

public class Rc5Parameters extends AbstractAlgParams {
   private static final String ASN1_NAME = "RC5-CBC-Parameters";
   private static final String FORMAT_NAME = "RC5Parameters";
   private int version;
   private int rounds;
   private int wordSize;
   private byte[] iv;

   @Override
   protected String getFormatName() {
      return "RC5Parameters";
   }

   @Override
   void decodeBytes(byte[] encoded) throws IOException {
      // Input that is null or shorter than 2 bytes is refused before parsing.
      if (encoded != null && encoded.length >= 2) {
         try {
            SequenceValue sequence = (SequenceValue)Asn1Util.decodeNamed("RC5-CBC-Parameters", encoded, 0);
            this.version = ((Asn1Integer)sequence.withName("version")).intValue();
            this.rounds = ((Asn1Integer)sequence.withName("rounds")).intValue();
            // The word size travels in the field named blockSizeInBits, with no conversion between
            // the two.
            this.wordSize = ((Asn1Integer)sequence.withName("blockSizeInBits")).intValue();
            Asn1OctetString ivValue = (Asn1OctetString)sequence.withName("iv");
            // When the encoding has no IV, the iv field keeps whatever value it held before this
            // call.
            if (ivValue != null) {
               this.iv = ivValue.getOctets();
            }

         } catch (Asn1Exception e) {
            throw new IOException("Invalid BER encoding.");
         }
      } else {
         throw new IOException("Invalid BER encoding.");
      }
   }

   @Override
   byte[] encodeBytes() {
      List fields = new ArrayList();
      fields.add(Asn1Util.createValue(IntegerType.INSTANCE, Integer.valueOf(this.version)));
      fields.add(Asn1Util.createValue(IntegerType.INSTANCE, Integer.valueOf(this.rounds)));
      fields.add(Asn1Util.createValue(IntegerType.INSTANCE, Integer.valueOf(this.wordSize)));
      // The IV element is left out when there is no IV, so the sequence has three or four
      // elements.
      if (this.iv != null) {
         fields.add(Asn1Util.createValue((AsnType)OctetStringType.INSTANCE, (Object)this.iv));
      }

      Asn1Value value = (Asn1Value)Asn1Util.createNamed("RC5-CBC-Parameters", fields);
      return Asn1Util.encode(value);
   }

   @Override
   void clearState() {
      this.version = 0;
      this.rounds = 0;
      this.wordSize = 0;
      // The iv reference itself is kept after wiping, so engineGetParameterSpec still takes its
      // four-argument branch.
      SensitiveDataWiper.clear(this.iv);
   }

   @Override
   public AlgorithmParameterSpec engineGetParameterSpec(Class specClass) throws InvalidParameterSpecException {
      if (specClass == ClearSignatureParams.class) {
         this.clearState();
         return null;
      } else if (RC5ParameterSpec.class != specClass) {
         throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
      } else {
         // Without an IV the three-argument constructor is used, so the spec reports a null IV.
         return (AlgorithmParameterSpec)(this.iv != null ? new RC5ParameterSpec(this.version, this.rounds, this.wordSize, this.iv) : new RC5ParameterSpec(this.version, this.rounds, this.wordSize));
      }
   }

   @Override
   public void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
      if (spec instanceof ClearSignatureParams) {
         this.clearState();
      } else if (!(spec instanceof RC5ParameterSpec)) {
         throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
      } else {
         RC5ParameterSpec rc5Spec = (RC5ParameterSpec)spec;
         this.version = rc5Spec.getVersion();
         this.rounds = rc5Spec.getRounds();
         this.wordSize = rc5Spec.getWordSize();
         // A spec without an IV stores null, which later makes encodeBytes leave out the IV
         // element.
         this.iv = rc5Spec.getIV();
      }
   }
}
