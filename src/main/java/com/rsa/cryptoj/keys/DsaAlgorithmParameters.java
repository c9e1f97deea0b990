/*
 * Converts between a DSAParameterSpec and its encoded bytes through DomainParamsCodec. Decoding
 * reads p, q and g, in that order, into a new spec, and encoding hands the spec's values back
 * under the "DSAParametersX957BER" name. Codec failures become IOException.
 */
package com.rsa.cryptoj.keys;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.DSAParameterSpec;

/**
 * DSA domain parameters p, q and g, encoded as the Dss-Parms SEQUENCE.
 */
public final class DsaAlgorithmParameters extends JdkSpecParameters<DSAParameterSpec> {

   public DsaAlgorithmParameters() {
      super(DSAParameterSpec.class);
   }

   @Override
   void decodeBytes(byte[] encoded) throws IOException {
      try {
         byte[][] pqg = DomainParamsCodec.decodeDsaParams(encoded, 0, false);
         // Any component count other than three is rejected, because the spec can hold only p, q
         // and g.
         if (pqg.length != 3) {
            throw new IOException(invalidBerMessage);
         }
         // Each component is read as unsigned (signum 1), so a leading high bit does not make it
         // negative.
         this.spec = new DSAParameterSpec(new BigInteger(1, pqg[0]), new BigInteger(1, pqg[1]), new BigInteger(1, pqg[2]));
      } catch (com.rsa.crypto.InvalidAlgorithmParameterException e) {
         throw new IOException(invalidBerMessage);
      }
   }

   @Override
   byte[] encodeBytes() throws IOException {
      try {
         return DomainParamsCodec.encodeDsaParams("DSAParametersX957BER", ByteUtil.toBytes(this.spec.getP()),
               ByteUtil.toBytes(this.spec.getQ()), ByteUtil.toBytes(this.spec.getG()));
      } catch (com.rsa.crypto.InvalidAlgorithmParameterException e) {
         throw new IOException(e.getMessage());
      }
   }
}
