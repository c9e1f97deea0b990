/*
 * Holds RC2 effective key bits and an optional IV, exchanged as an RC2ParameterSpec. Bytes are
 * first read as an RC2CBCParameter sequence, whose version number IntegerUtil maps to key bits. If
 * that fails, they are read as a bare OCTET STRING taken as 32 key bits. encodeBytes mirrors this
 * by writing the bare form for 32 bits. ClearSignatureParams wipes the IV and zeroes the key bits.
 */
package com.rsa.cryptoj.keys;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.RC2ParameterSpec;

public final class Rc2Parameters extends AbstractAlgParams {
   private static final String ASN1_NAME = "RC2CBCParameter";
   private static final String FORMAT_NAME = "RC2Parameters";
   private int effectiveKeyBits;
   private byte[] iv;

   @Override
   protected String getFormatName() {
      return "RC2Parameters";
   }

   @Override
   void decodeBytes(byte[] encoded) throws IOException {
      // Input that is null or shorter than 2 bytes is refused before either parse is tried.
      if (encoded != null && encoded.length >= 2) {
         try {
            SequenceValue sequence = (SequenceValue)Asn1Util.decodeNamed("RC2CBCParameter", encoded, 0);
            this.effectiveKeyBits = IntegerUtil.versionToKeyBits(((Asn1Integer)sequence.withName("rc2ParameterVersion")).intValue());
            this.iv = ((Asn1OctetString)sequence.withName("iv")).getOctets();
         } catch (Asn1Exception e) {
            // A bare OCTET STRING carries only the IV; it is read as 32 effective key bits.
            try {
               Asn1OctetString value = (Asn1OctetString)Asn1Util.decode(OctetStringType.INSTANCE, encoded);
               this.effectiveKeyBits = 32;
               this.iv = value.getOctets();
            } catch (Asn1Exception e2) {
               throw new IOException("Invalid BER encoding.");
            }
         }
      } else {
         throw new IOException("Invalid BER encoding.");
      }
   }

   @Override
   byte[] encodeBytes() {
      Object value;
      // 32 key bits is written as the bare IV, matching the fallback in decodeBytes; any other
      // value uses the full sequence with a version number.
      if (this.effectiveKeyBits == 32) {
         value = new Asn1OctetString(this.iv);
      } else {
         List fields = new ArrayList();
         fields.add(Asn1Util.createValue(IntegerType.INSTANCE, Integer.valueOf(IntegerUtil.keyBitsToVersion(this.effectiveKeyBits))));
         fields.add(Asn1Util.createValue((AsnType)OctetStringType.INSTANCE, (Object)this.iv));
         value = (Asn1Value)Asn1Util.createNamed("RC2CBCParameter", fields);
      }

      return Asn1Util.encode((Asn1Value)value);
   }

   @Override
   void clearState() {
      SensitiveDataWiper.clear(this.iv);
      // Zeroing the key bits means a cleared object no longer takes the bare 32-bit form in
      // encodeBytes.
      this.effectiveKeyBits = 0;
   }

   @Override
   public AlgorithmParameterSpec engineGetParameterSpec(Class specClass) throws InvalidParameterSpecException {
      if (specClass == ClearSignatureParams.class) {
         this.clearState();
         return null;
      } else if (RC2ParameterSpec.class != specClass) {
         throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
      } else {
         // Without an IV the constructor taking only key bits is used, so the spec reports a null
         // IV.
         return (AlgorithmParameterSpec)(this.iv != null ? new RC2ParameterSpec(this.effectiveKeyBits, this.iv) : new RC2ParameterSpec(this.effectiveKeyBits));
      }
   }

   @Override
   public void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
      if (spec instanceof ClearSignatureParams) {
         this.clearState();
      } else if (!(spec instanceof RC2ParameterSpec)) {
         throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
      } else {
         RC2ParameterSpec rc2Spec = (RC2ParameterSpec)spec;
         // The key bits are stored with no range check.
         this.effectiveKeyBits = rc2Spec.getEffectiveKeyBits();
         this.iv = rc2Spec.getIV();
      }
   }
}
