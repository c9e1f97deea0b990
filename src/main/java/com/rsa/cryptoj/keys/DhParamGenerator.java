/*
 * Generates X9.42 Diffie-Hellman domain parameters through the DSA-style sizing of its base class.
 * paramsFromSpec maps each of three spec types to a prime length, exponent length and digest for
 * buildParams; validateSpec reuses that parsing and adds FIPS minimums; toSpec converts the
 * module's PQG result into a DH spec.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.DHFIPS186GenParameterSpec;
import com.rsa.jsafe.provider.DSAGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.spec.DHGenParameterSpec;

/**
 * AlgParamGenerator for X9.42 DH.
 */
public class DhParamGenerator extends AbstractDsaParamGenerator
{
  public DhParamGenerator(SecurityContext c, List supportedProperties)
  {
    super("X942DH", c, supportedProperties);
  }

  @Override
  AlgInputParams paramsFromSpec(AlgorithmParameterSpec spec, SecureRandom rand) throws InvalidAlgorithmParameterException
  {
    // A null spec yields the base class defaults of 1024/160.
    if(spec == null)
      return defaultParams();
    int pLen, qLen;
    String digest;
    if(spec instanceof DHFIPS186GenParameterSpec)
    {
      DHFIPS186GenParameterSpec s = (DHFIPS186GenParameterSpec)spec;
      pLen = s.getPrimeSize();
      // The exponent size stands in for the subprime length.
      qLen = s.getExponentSize();
      digest = s.getDigest();
    }
    else if(spec instanceof DHGenParameterSpec)
    {
      DHGenParameterSpec s = (DHGenParameterSpec)spec;
      pLen = s.getPrimeSize();
      qLen = s.getExponentSize();
      // This spec has no digest, so buildParams sets none.
      digest = null;
    }
    else if(spec instanceof DSAGenParameterSpec)
    {
      DSAGenParameterSpec s = (DSAGenParameterSpec)spec;
      pLen = s.getPrimePLen();
      qLen = s.getPrimeQLen();
      digest = s.getDigestName();
    }
    else
      throw new InvalidAlgorithmParameterException("Invalid spec for DH param gen.");

    return buildParams(pLen, qLen, digest);
  }

  @Override
  void validateSpec(AlgorithmParameterSpec params, java.security.SecureRandom rand) throws InvalidAlgorithmParameterException
  {
    // Parses the spec exactly as generation would, so the buildParams checks run first; the rand
    // passed in is unused. The Integer casts rely on the values set by buildParams or
    // defaultParams.
    AlgInputParams dhParams = paramsFromSpec(params, (SecureRandom)null);
    int pLen = ((Integer)dhParams.get("primeLen")).intValue();
    int qLen = ((Integer)dhParams.get("subprimeLen")).intValue();
    // A stricter floor than the FIPS pair check: (1024, 160) passes buildParams but fails here, as
    // does a null spec through its 1024 default.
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
    // The module's DSA generator (see the base class) gives PQG parameters, which make a DH group.
    if(!(params instanceof PQGParams))
      throw new InvalidAlgorithmParameterException("Invalid parameters.");

    return ParamsConverter.toDHSpec((PQGParams)params);
  }
}
