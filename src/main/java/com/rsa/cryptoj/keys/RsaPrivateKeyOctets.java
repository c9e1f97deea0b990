/*
 * Flattens an RSA private key with auxiliary prime info into eight byte arrays: auxiliary values 0
 * and 1, P, auxiliary values 2 and 3, Q, the modulus, and the private exponent padded to the
 * modulus length. getAuxPrimeInfo is indexed 0 to 3, so an array with fewer than four entries
 * throws ArrayIndexOutOfBoundsException.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.RSAPrivateKey;

public final class RsaPrivateKeyOctets
{
   public static byte[][] toOctetStrings(RSAPrivateKey.Ext key)
   {
      byte[][] auxValues = new byte[4][];
      for (int index = 0; index < auxValues.length; index++)
      {
         auxValues[index] = key.getAuxPrimeInfo()[index].toOctetString();
      }
      byte[] modulus = key.getN().toOctetString();
      // The new array is zero-filled. With a 256-byte modulus and a 255-byte exponent, the copy
      // lands at offset 1 and leaves one leading zero byte.
      byte[] paddedExponent = new byte[modulus.length];
      byte[] exponent = key.getD().toOctetString();
      // Left-pad the private exponent to the modulus length
      System.arraycopy(exponent, 0, paddedExponent, modulus.length - exponent.length, exponent.length);
      // The unpadded exponent copy is wiped once it has been copied. Only the padded copy is
      // returned, and the caller then owns it.
      SensitiveDataWiper.clear(exponent);
      return new byte[][] {
         auxValues[0],
         auxValues[1],
         key.getP().toOctetString(),
         auxValues[2],
         auxValues[3],
         key.getQ().toOctetString(),
         modulus,
         paddedExponent
      };
   }

   /**
    * Private and empty, so the class can't be instantiated; only the static method is used.
    */
   private RsaPrivateKeyOctets()
   {
   }
}
