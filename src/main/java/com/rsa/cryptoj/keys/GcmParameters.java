package com.rsa.cryptoj.keys;

import com.rsa.jsafe.provider.GCMParameterSpec;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * GCM parameters are kept as one raw byte array and converted to a spec on request. They encode
 * as RFC 5084 GCMParameters, as the JDK writes and reads them.
 */
public class GcmParameters extends RawIvParameters {
   @Override
   protected String getFormatName() {
      return "ASN.1";
   }

   @Override
   byte[] encodeBytes() {
      AlgorithmParameterSpec spec = GcmParamSpecs.decodeSpec(this.iv);
      return Asn1Util.encode(Asn1Util.build("GCMParameters", new Object[] { GcmParamSpecs.getIv(spec), Integer.valueOf(GcmParamSpecs.getTagLength(spec)) }));
   }

   @Override
   void decodeBytes(byte[] encoded) throws IOException {
      try {
         Asn1Value value = Asn1Util.decode("GCMParameters", encoded, 0);
         // The tag length (aes-ICVlen) is in bytes and defaults to 12.
         Asn1Value tagLength = value.withName("aes-ICVlen");
         this.iv = GcmParamSpecs.encodeSpec(new javax.crypto.spec.GCMParameterSpec(
               (tagLength == null ? 12 : ((Asn1Integer) tagLength).intValue()) * 8, ((Asn1OctetString) value.withName("aes-nonce")).getBytes()));
      } catch (Asn1Exception e) {
         throw new IOException(invalidBerMessage);
      }
   }

   @Override
   protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass) throws InvalidParameterSpecException {
      if (specClass == GCMParameterSpec.class) {
         // Stored layout: one leading byte, an 8-byte number, then the remaining bytes.
         byte header = this.iv[0];
         long value = ByteUtil.readLong(this.iv, 1, 8);
         // This needs at least 9 stored bytes. For example, 21 bytes gives a 1-byte header, an
         // 8-byte number and 12 remainder bytes.
         byte[] remainder = new byte[this.iv.length - 9];
         System.arraycopy(this.iv, 9, remainder, 0, remainder.length);
         return new GCMParameterSpec(header, value, remainder);
      } else {
         // Other GCM spec classes are decoded by GcmParamSpecs. Anything else falls back to the
         // plain IvParameterSpec handling.
         return (AlgorithmParameterSpec)(GcmParamSpecs.isGcmClass(specClass) ? GcmParamSpecs.decodeSpec(this.iv) : super.engineGetParameterSpec(specClass));
      }
   }

   @Override
   protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
      // Specs are tried in order: the provider GCM spec, then anything GcmParamSpecs can encode
      // (null means not recognised), then a plain IvParameterSpec.
      if (spec instanceof GCMParameterSpec) {
         this.iv = ((GCMParameterSpec)spec).convertToIV();
      } else {
         byte[] encoded = GcmParamSpecs.encodeSpec(spec);
         if (encoded != null) {
            this.iv = encoded;
         } else {
            super.engineInit(spec);
         }
      }

   }

   @Override
   protected String engineToString() {
      return "GCMParameters";
   }
}
