package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.ProviderFactory;

import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

/**
 * Adapts a com.rsa.crypto AlgParamGenerator to the JCE generator interface. Results are returned
 * as AlgorithmParameters under algorithmName.
 */
public abstract class AbstractParamGenerator extends AlgorithmParameterGeneratorSpi {
   final SecurityContext provider;
   final CryptoModule module;
   String algorithmName;
   AlgParamGenerator generator;
   private final List providerList;

   public AbstractParamGenerator(String generatorName, String algorithmName, SecurityContext provider, List providerList) {
      this.provider = provider;
      this.algorithmName = algorithmName;
      this.providerList = providerList;
      // This one-element array is an out-parameter, so the selector can report which module
      // supplied the generator.
      CryptoModule[] modules = new CryptoModule[1];
      this.generator = ModuleSelector.getAlgParamGenerator(generatorName, provider, providerList, modules);
      this.module = modules[0];
      // init calls the abstract buildParamsForSize while the superclass is still being constructed.
      // Subclass fields are not yet set at that point, so buildParamsForSize must not depend on them.
      this.init();
   }

   abstract AlgInputParams buildParamsForSize(int size, SecureRandom random);

   abstract AlgInputParams paramsFromSpec(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException;

   protected AlgorithmParameters toParameters(AlgorithmParams params) {
      try {
         AlgorithmParameterSpec spec = this.toSpec(params);
         // The spec is loaded into AlgorithmParameters from the selected provider. Every checked
         // failure becomes an unchecked SecurityException.
         AlgorithmParameters parameters = AlgorithmParameters.getInstance(this.algorithmName, ProviderFactory.getProvider(this.provider, this.providerList));
         parameters.init(spec);
         return parameters;
      } catch (java.security.InvalidAlgorithmParameterException e) {
         throw new SecurityException("Could not generate (or verify) parameters.", e);
      } catch (InvalidParameterSpecException e) {
         throw new SecurityException("Could not generate (or verify) parameters.", e);
      } catch (NoSuchAlgorithmException e) {
         throw new SecurityException("Could not generate (or verify) parameters.", e);
      }
   }

   protected void init() {
      // Passes size -1 and no random source; buildParamsForSize decides what these mean.
      this.engineInit(-1, (java.security.SecureRandom)null);
   }

   abstract void validateSpec(AlgorithmParameterSpec spec, java.security.SecureRandom random) throws InvalidAlgorithmParameterException;

   protected abstract AlgorithmParameterSpec toSpec(AlgorithmParams params) throws InvalidAlgorithmParameterException;

   void reset() {
      // A reset returns the generator to its default initialisation.
      this.init();
   }

   @Override
   protected AlgorithmParameters engineGenerateParameters() {
      try {
         AlgorithmParams params = this.generator.generate();
         return this.toParameters(params);
      } catch (CryptoException e) {
         // CryptoException is unchecked here because this method declares no checked exceptions.
         throw new SecurityException("Could not generate (or verify) parameters.", e);
      }
   }

   @Override
   protected void engineInit(int size, java.security.SecureRandom random) {
      try {
         // A null or JDK random source is converted to the module's own SecureRandom type.
         SecureRandom cryptoRandom = RandomSourceFactory.toCryptoRandom(random, this.provider);
         AlgInputParams params = this.buildParamsForSize(size, cryptoRandom);
         this.generator.initGen(params, cryptoRandom);
      } catch (com.rsa.crypto.InvalidAlgorithmParameterException e) {
         // Only the message is kept, because this override may not throw the checked exception.
         throw new SecurityException(e.getMessage());
      }
   }

   @Override
   protected void engineInit(AlgorithmParameterSpec spec, java.security.SecureRandom random) throws java.security.InvalidAlgorithmParameterException {
      // A ClearSignatureParams spec resets the generator to its defaults instead of configuring it.
      if (spec instanceof ClearSignatureParams) {
         this.reset();
      } else {
         try {
            SecureRandom cryptoRandom = RandomSourceFactory.toCryptoRandom(random, this.provider);
            // The spec is converted and applied before initGen, so a rejected spec throws before
            // the generator is re-initialised. validateSpec receives the caller's original random
            // source, not the converted one.
            AlgInputParams params = this.paramsFromSpec(spec, cryptoRandom);
            this.validateSpec(spec, random);
            this.generator.initGen(params, cryptoRandom);
         } catch (com.rsa.crypto.InvalidAlgorithmParameterException e) {
            throw new java.security.InvalidAlgorithmParameterException(e.getMessage());
         }
      }

   }
}
