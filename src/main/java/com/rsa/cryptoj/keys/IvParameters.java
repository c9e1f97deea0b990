/*
 * Holds an IV encoded as an ASN.1 OCTET STRING. decodeBytes and engineInit both route the bytes
 * through setIv, so a subclass can reject them there. encodeBytes writes the bytes back, and
 * engineGetParameterSpec hands them out as an IvParameterSpec. ClearSignatureParams, given either
 * as a spec or as the requested spec class, wipes the IV instead.
 */
package com.rsa.cryptoj.keys;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public class IvParameters extends AbstractAlgParams {
   private static final String FORMAT_NAME = "IVParameters";
   private byte[] iv;

   @Override
   protected String getFormatName() {
      return "IVParameters";
   }

   @Override
   void decodeBytes(byte[] encoded) throws IOException {
      // A malformed encoding and an IV refused by setIv both surface as the same IOException.
      try {
         Asn1OctetString value = (Asn1OctetString)Asn1Util.decode(OctetStringType.INSTANCE, encoded);
         this.setIv(value.getOctets());
      } catch (Asn1Exception e) {
         throw new IOException("Invalid BER encoding.");
      } catch (InvalidParameterSpecException e) {
         throw new IOException("Invalid BER encoding.");
      }
   }

   /**
    * Subclasses override this to validate; here the array is stored as given.
    */
   void setIv(byte[] iv) throws InvalidParameterSpecException {
      this.iv = iv;
   }

   @Override
   byte[] encodeBytes() {
      Asn1OctetString value = new Asn1OctetString(this.iv);
      return Asn1Util.encode(value);
   }

   @Override
   void clearState() {
      SensitiveDataWiper.clear(this.iv);
   }

   /**
    * The requested format is ignored, and the superclass is always asked with a null format.
    */
   @Override
   public byte[] engineGetEncoded(String format) throws IOException {
      return super.engineGetEncoded((String)null);
   }

   @Override
   protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass) throws InvalidParameterSpecException {
      // Asking for ClearSignatureParams wipes the IV and returns null rather than a spec.
      if (specClass == ClearSignatureParams.class) {
         this.clearState();
         return null;
      } else if (IvParameterSpec.class != specClass) {
         throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
      } else {
         return new IvParameterSpec(this.iv);
      }
   }

   @Override
   protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
      if (spec instanceof ClearSignatureParams) {
         this.clearState();
      } else if (!(spec instanceof IvParameterSpec)) {
         throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
      } else {
         this.setIv(((IvParameterSpec)spec).getIV());
      }
   }
}
