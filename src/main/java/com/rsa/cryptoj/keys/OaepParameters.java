/*
 * Holds RSA-OAEP settings as a JCA OAEPParameterSpec and accepts only MGF1 masking with an
 * explicitly specified label. DomainParamsCodec reads and writes the encoding, using digest names
 * from its OID table. The two private helpers convert those names to and from the JCA spelling on
 * each pass. engineInit and decodeBytes are the only places the spec is set, and both check its
 * shape, which is what makes the casts in encodeBytes hold.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.InvalidAlgorithmParameterException;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import support.text.format.util.MessageUtils;

public class OaepParameters extends AbstractAlgParams {
   private OAEPParameterSpec spec;

   @Override
   protected String getFormatName() {
      return "ASN.1";
   }

   @Override
   void decodeBytes(byte[] encoded) throws IOException {
      OaepParams params;
      try {
         // Codec failures are wrapped, so callers see only IOException.
         params = DomainParamsCodec.decodeOaepParams(encoded, 0);
      } catch (InvalidAlgorithmParameterException e) {
         throw new IOException(e);
      }

      String maskGenAlgorithm = params.maskGenAlgorithm;
      // Any mask generation function other than MGF1 is refused, because the spec built below
      // always carries an MGF1ParameterSpec.
      if (!maskGenAlgorithm.equals("MGF1")) {
         throw new IOException(MessageUtils.builder("Unsupported MGF: ").append(params.maskGenAlgorithm).toString());
      } else {
         String labelAlgorithm = params.labelAlgorithm;
         // Only an explicitly specified label is accepted; it becomes a PSource.PSpecified.
         if (!labelAlgorithm.equals("SpecifiedParams")) {
            throw new IOException(MessageUtils.builder("Unsupported PSource: ").append(params.labelAlgorithm).toString());
         } else {
            String hashAlgorithm = params.hashAlgorithm;
            String maskHashAlgorithm = params.maskHashAlgorithm;
            byte[] labelData = params.labelData;
            // An absent label is treated as the empty label.
            if (labelData == null) {
               labelData = new byte[0];
            }

            this.spec = new OAEPParameterSpec(jcaDigest(hashAlgorithm), maskGenAlgorithm, new MGF1ParameterSpec(jcaDigest(maskHashAlgorithm)), new PSource.PSpecified(labelData));
         }
      }
   }

   @Override
   byte[] encodeBytes() throws IOException {
      // These casts rely on engineInit and decodeBytes having stored only MGF1 parameters and a
      // PSpecified label.
      String mgfDigestAlgorithm = ((MGF1ParameterSpec)this.spec.getMGFParameters()).getDigestAlgorithm();
      PSource.PSpecified pSource = (PSource.PSpecified)this.spec.getPSource();

      try {
         // The MGF name is passed through unchanged, and the label source is always written as
         // SpecifiedParams.
         return DomainParamsCodec.encodeOaepParams(tableDigest(this.spec.getDigestAlgorithm()), this.spec.getMGFAlgorithm(), tableDigest(mgfDigestAlgorithm), "SpecifiedParams", pSource.getValue());
      } catch (InvalidAlgorithmParameterException e) {
         throw new IOException(e);
      }
   }

   /** The OID table's digest name of a JCA one: "SHA-256" is "SHA256", "SHA-512/224" is "SHA512-224". */
   private static String tableDigest(String jcaName) {
      return jcaName.replace("-", "").replace('/', '-');
   }

   /** The JCA digest name of the OID table's: "SHA256" is "SHA-256", "SHA512-224" is "SHA-512/224". */
   private static String jcaDigest(String tableName) {
      // Only names starting with SHA1, SHA224, SHA256, SHA384 or SHA512 are rewritten, so "SHA1"
      // becomes "SHA-1". Other names, such as "MD5", pass through unchanged.
      return tableName.matches("SHA(1|224|256|384|512)(-.*)?") ? "SHA-" + tableName.substring(3).replace('-', '/') : tableName;
   }

   @Override
   void clearState() {
      this.spec = null;
   }

   @Override
   protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass) throws InvalidParameterSpecException {
      // Only OAEPParameterSpec is offered, and the stored spec object itself is returned.
      if (specClass != OAEPParameterSpec.class) {
         throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
      } else {
         return this.spec;
      }
   }

   @Override
   protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
      if (spec instanceof OAEPParameterSpec) {
         OAEPParameterSpec oaepSpec = (OAEPParameterSpec)spec;
         // Both checks run before the assignment, so a rejected spec leaves the previously stored
         // spec in place.
         if (!(oaepSpec.getMGFParameters() instanceof MGF1ParameterSpec)) {
            throw new InvalidParameterSpecException(MessageUtils.builder("Unsupported MGF parameters: ").append(oaepSpec.getMGFParameters().getClass().getName()).toString());
         } else if (!(oaepSpec.getPSource() instanceof PSource.PSpecified)) {
            throw new InvalidParameterSpecException(MessageUtils.builder("Unsupported PSource: ").append(oaepSpec.getPSource().getClass().getName()).toString());
         } else {
            this.spec = oaepSpec;
         }
      } else {
         throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
      }
   }
}
