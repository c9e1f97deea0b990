/*
 * Keeps an AES initialisation vector of at least 16 bytes, reusing IvParameters for the OCTET
 * STRING encoding and for IvParameterSpec conversion.
 */
package com.rsa.cryptoj.keys;

import java.security.spec.InvalidParameterSpecException;

public final class AesParameters extends IvParameters {
   private static final String FORMAT_NAME = "AESParameters";

   @Override
   protected String getFormatName() {
      return "AESParameters";
   }

   @Override
   void setIv(byte[] iv) throws InvalidParameterSpecException {
      // Null or shorter IVs are refused here, so decodeBytes and an IvParameterSpec passed to
      // engineInit both fail on them.
      if (iv != null && iv.length >= 16) {
         super.setIv(iv);
      } else {
         throw new InvalidParameterSpecException("Invalid BER encoding.");
      }
   }
}
