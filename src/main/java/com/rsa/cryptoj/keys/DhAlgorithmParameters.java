/*
 * Holds a DHParameterSpec and converts it to and from its encoded form, with the actual encoding
 * done by DomainParamsCodec. Decoding fills the spec from the p, g and optional length components;
 * encoding writes those three components back. Codec failures are rethrown as IOException.
 */
package com.rsa.cryptoj.keys;

import java.io.IOException;
import java.math.BigInteger;

import javax.crypto.spec.DHParameterSpec;

/**
 * Diffie-Hellman parameters p, g and the optional private-value length, encoded as the PKCS #3
 * DHParameter SEQUENCE.
 */
public final class DhAlgorithmParameters extends JdkSpecParameters<DHParameterSpec> {

   public DhAlgorithmParameters() {
      super(DHParameterSpec.class);
   }

   @Override
   void decodeBytes(byte[] encoded) throws IOException {
      try {
         byte[][] pgl = DomainParamsCodec.decodeDhParams(encoded, 0, false);
         int l = pgl[2] == null ? 0 : ByteUtil.bytesToInt(pgl[2]);
         this.spec = new DHParameterSpec(new BigInteger(1, pgl[0]), new BigInteger(1, pgl[1]), l);
      } catch (com.rsa.crypto.InvalidAlgorithmParameterException e) {
         throw new IOException(invalidBerMessage);
      }
   }

   @Override
   byte[] encodeBytes() throws IOException {
      try {
         return DomainParamsCodec.encodeDomainComponents(new byte[][] { ByteUtil.toBytes(this.spec.getP()),
               ByteUtil.toBytes(this.spec.getG()), ByteUtil.toBytes(BigInteger.valueOf(this.spec.getL())) });
      } catch (com.rsa.crypto.InvalidAlgorithmParameterException e) {
         throw new IOException(e.getMessage());
      }
   }
}
