/*
 * Turns requested DSA-style domain parameter sizes into AlgInputParams for the crypto module,
 * shared by the DSA and X9.42 DH generators. Subclasses parse a spec in paramsFromSpec and pass
 * its sizes and digest to buildParams, while buildParamsForSize serves size-only requests; each
 * path fills primeLen and subprimeLen.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

/**
 * Abstract AlgParamGenerator class for DSAs and derrivitives.
 */
public abstract class AbstractDsaParamGenerator extends AbstractParamGenerator
{
  private final static String PRIME_SIZE_MESSAGE = "Expected 512 <= PrimePLen <= 4096";

  public AbstractDsaParamGenerator(String alg, SecurityContext c, List supportedProperties)
  {
    // The first argument is DSA for every subclass; alg carries the subclass name.
    super("DSA", alg, c, supportedProperties);
  }

  /**
   * Bounds are inclusive; buildParams converts the SecurityException into
   * InvalidAlgorithmParameterException, while buildParamsForSize lets it propagate.
   */
  private void checkPrimeLength(int pLen)
  {
    // Reject prime lengths outside the supported range.
    if(pLen < 512 || pLen > 4096)
      throw new SecurityException(PRIME_SIZE_MESSAGE);
  }

  /**
   * Only these four (L, N) pairs pass; (3072, 224) or (1024, 256) fail.
   */
  static boolean isValidSizePair(int pLen, int qLen)
  {
    if(pLen == 1024 && qLen == 160)
      return true;

    if(pLen == 2048 && (qLen == 224 || qLen == 256))
      return true;

    if(pLen == 3072 && qLen == 256)
      return true;

    return false;
  }

  /**
   * Thresholds by prime length: 1024 or less gives 160, 1536 gives 224, 3072 gives 256.
   */
  private static int subprimeLengthFor(int pLen)
  {
    if(pLen <= 1024)
      return 160;
    else if(pLen <= 2048)
      return 224;
    else
      return 256;
  }

  AlgInputParams buildParams(int pLen, int qLen, String digest) throws InvalidAlgorithmParameterException
  {
    // In FIPS mode the pair and digest rules replace the range check; otherwise qLen and the
    // digest's output length go unchecked.
    if(FipsModuleLoader.isFips140Mode())
    {
      if(!isValidSizePair(pLen, qLen))
        throw new InvalidAlgorithmParameterException("Invalid sizes for FIPS 186 parameter gen: (pLen,qlen) must be one of (1024,160), (2048,224),(2048,256) or (3072, 256).");

      if(!isValidDigest(qLen, digest))
        throw new InvalidAlgorithmParameterException("Invalid digest for qLen. Digest must be one of: SHA1, SHA224, SHA256, SHA384 and SHA512 and output len must be >= qLen.");
    }
    else
    {
      try
      {
        checkPrimeLength(pLen);
      }
      catch(SecurityException e)
      {
        throw new InvalidAlgorithmParameterException(e.getMessage());
      }
    }
    AlgInputParams p = module.newAlgInputParams();
    p.set("primeLen", pLen);
    p.set("subprimeLen", qLen);
    if(digest != null)
    {
      try
      {
        // The digest is created only to confirm the module knows the name, then dropped; a null
        // digest leaves the digest key unset.
        module.newMessageDigest(digest);
        p.set("digest", digest);
      }
      catch(NoSuchAlgorithmException e)
      {
        throw new InvalidAlgorithmParameterException("Unsupported digest algorithm " + digest);
      }
    }
    return p;
  }

  @Override
  AlgInputParams buildParamsForSize(int pLen, SecureRandom rand)
  {
    // -1 selects the default prime length.
    if(pLen == -1)
      pLen = 2048;
    // This check runs before the FIPS check, so 8192 fails with the range message rather than the
    // FIPS one.
    checkPrimeLength(pLen);
    if(FipsModuleLoader.isFips140Mode())
    {
      if(pLen != 2048 && pLen != 3072)
        throw new SecurityException("Invalid DSA FIPS 186 prime size.");
    }
    AlgInputParams p = module.newAlgInputParams();
    p.set("primeLen", pLen);
    p.set("subprimeLen", subprimeLengthFor(pLen));
    return p;
  }

  @Override
  abstract AlgInputParams paramsFromSpec(AlgorithmParameterSpec params, SecureRandom rand) throws InvalidAlgorithmParameterException;

  /**
   * Check that the digest implementation is suitible for qLen.
   */
  boolean isValidDigest(int qLen, String digest)
  {
    // The digest output must cover qLen bits, and SHA1 fits only 160: for qLen 224, SHA224 and
    // SHA256 pass and SHA1 fails; unknown names always fail.
    if(digest == null)
      return true;
    if("SHA1".equals(digest))
      return qLen == 160;
    if("SHA224".equals(digest))
      return qLen <= 224;
    if("SHA256".equals(digest) || "SHA384".equals(digest)
      || "SHA512".equals(digest))
      return qLen <= 256;
    return false;
  }

  @Override
  protected abstract AlgorithmParameterSpec toSpec(AlgorithmParams params) throws InvalidAlgorithmParameterException;

  /**
   * Used for a null spec; the 1024/160 sizes ignore FIPS mode.
   */
  AlgInputParams defaultParams()
  {
    AlgInputParams p = module.newAlgInputParams();
    p.set("primeLen", 1024);
    p.set("subprimeLen", 160);
    return p;
  }
}
