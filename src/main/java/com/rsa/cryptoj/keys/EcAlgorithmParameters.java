/*
 * Holds EC domain parameters as the module's ECParams. They are filled either from encoded bytes
 * through DomainParamsCodec or from a JDK ECParameterSpec or ECGenParameterSpec through
 * EcKeyFactory. They are read back as bytes or as an ECParameterSpec. The module is chosen once at
 * construction and serves every conversion. Passing ClearSignatureParams to init or to
 * getParameterSpec drops the held parameters instead of converting anything.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ECParams;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

/**
 * EC domain parameters, held as the module's ECParams: a named curve encodes as its OID, other
 * curves as explicit ECParameters.
 */
public final class EcAlgorithmParameters extends AbstractAlgParams {
   private final CryptoModule module;
   private ECParams params;

   /**
    * The first module available for the context and provider list; it stays fixed for the life of
    * this object.
    */
   public EcAlgorithmParameters(SecurityContext context, List providers) {
      this.module = CryptoModuleFactory.getFirstAvailableModule(context, providers);
   }

   @Override
   protected String getFormatName() {
      return "ASN.1";
   }

   @Override
   void decodeBytes(byte[] encoded) throws IOException {
      try {
         // Any CryptoException from the codec is reported as the generic invalid-BER IOException,
         // and the original cause is not kept.
         this.params = (ECParams)DomainParamsCodec.decodeDomainParams("EC", encoded, 0, this.module);
      } catch (CryptoException e) {
         throw new IOException(invalidBerMessage);
      }
   }

   @Override
   byte[] encodeBytes() throws IOException {
      try {
         return DomainParamsCodec.encodeECParams(this.params);
      } catch (CryptoException e) {
         throw new IOException(e.getMessage());
      }
   }

   @Override
   void clearState() {
      this.params = null;
   }

   @Override
   protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass) throws InvalidParameterSpecException {
      // ClearSignatureParams works as a request to clear state, so it returns null rather than a
      // spec.
      if (specClass == ClearSignatureParams.class) {
         this.clearState();
         return null;
      } else if (!specClass.isAssignableFrom(ECParameterSpec.class)) {
         throw new InvalidParameterSpecException(invalidSpecMessage);
      } else {
         return ParamsConverter.toECSpec(this.params);
      }
   }

   @Override
   protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
      if (spec instanceof ClearSignatureParams) {
         this.clearState();
      } else if (spec instanceof ECParameterSpec) {
         // An explicit curve is rebuilt with the key builder of the module chosen at construction.
         this.params = EcKeyFactory.toEcParamsFromSpec((ECParameterSpec)spec, this.module.getKeyBuilder());
      } else if (spec instanceof ECGenParameterSpec) {
         this.params = EcKeyFactory.toEcParamsFromGenSpec((ECGenParameterSpec)spec, this.module);
         // A named curve the module does not know gives null.
         if (this.params == null) {
            throw new InvalidParameterSpecException("Unsupported EC curve.");
         }
      } else {
         throw new InvalidParameterSpecException(invalidSpecMessage);
      }
   }
}
