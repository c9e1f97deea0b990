/*
 * Generates DSA domain parameters from a DSAGenParameterSpec or, with no spec, from the base class
 * defaults, and converts the module's DSAParams result back into a JCA spec.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.DSAParams;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.DSAGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

/**
 * AlgParamGenerator for DSAs.
 * This class also handles the translation from handling conversions of AlgParams types to AlgorithmParameterSpec types
 */
public class DsaParamGenerator extends AbstractDsaParamGenerator
{
  public DsaParamGenerator(SecurityContext c, List supportedProperties)
  {
    super("DSA", c, supportedProperties);
  }

  @Override
  AlgInputParams paramsFromSpec(AlgorithmParameterSpec params, SecureRandom rand) throws InvalidAlgorithmParameterException
  {
    if(params == null)
      return defaultParams();

    // Unlike the DH generator, only the DSA generation spec is accepted.
    if(!(params instanceof DSAGenParameterSpec))
      throw new InvalidAlgorithmParameterException("Invalid spec for DSA param gen.");

    DSAGenParameterSpec spec = (DSAGenParameterSpec)params;
    // A null digest name is passed through, leaving the digest unset.
    return buildParams(spec.getPrimePLen(), spec.getPrimeQLen(), spec.getDigestName());
  }

  @Override
  void validateSpec(AlgorithmParameterSpec params, java.security.SecureRandom rand) throws InvalidAlgorithmParameterException
  {
    // Validation reuses the generation parsing with no random source, so every buildParams check
    // applies before the FIPS floor below.
    AlgInputParams dsaParams = paramsFromSpec(params, (SecureRandom)null);
    int pLen = ((Integer)dsaParams.get("primeLen")).intValue();
    int qLen = ((Integer)dsaParams.get("subprimeLen")).intValue();
    // In FIPS mode (2048, 224) is the smallest accepted pair; (1024, 160) is valid for buildParams
    // but rejected here.
    if(FipsModuleLoader.isFips140Mode())
    {
      if(pLen < 2048)
        throw new InvalidAlgorithmParameterException(
          new StringBuilder().append("Accepted ").append(algorithmName).append(" prime length is 2048 or higher").toString());
      if(qLen < 224)
        throw new InvalidAlgorithmParameterException(
          new StringBuilder().append("Accepted ").append(algorithmName).append(" sub-prime length is 224 or higher").toString());
    }
  }

  @Override
  protected AlgorithmParameterSpec toSpec(AlgorithmParams params) throws InvalidAlgorithmParameterException
  {
    // The module result must be DSAParams; any other type, or null, fails here.
    if(!(params instanceof DSAParams))
      throw new InvalidAlgorithmParameterException("Invalid parameters.");

    return ParamsConverter.toDSASpec((DSAParams)params);
  }
}
