/*
 * Key factory that rebuilds a secret from Shamir secret-sharing shares held in an SSSKeySpec,
 * using only the JAVA device's key builder. It narrows the base's algorithm check to the exact
 * name SSS. It also adds SSSKeySpec export for its own SssSecretKey objects through the
 * convertKeySpec hook, while other exports and translation come from the base.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.KeyBuilder;
import com.rsa.jsafe.provider.SSSKeySpec;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;

public class SssKeyFactory
  extends AbstractSecretKeyFactory
{
  public SssKeyFactory(SecurityContext paramSecurityContext, List paramList, CryptoModule paramCryptoModule)
  {
    super("SSS", paramSecurityContext, paramList, paramCryptoModule);
  }
  
  @Override
  protected KeySpec convertKeySpec(SecretKey paramSecretKey, Class paramClass)
    throws InvalidKeySpecException
  {
    // Returning null for other classes lets the base handle SecretKeySpec and the PKCS #11 specs.
    if (paramClass == SSSKeySpec.class)
    {
      if (!(paramSecretKey instanceof SssSecretKey)) {
        throw new InvalidKeySpecException("Key is not an SSSSecretKey.");
      }
      SssSecretKey localSssSecretKey = (SssSecretKey)paramSecretKey;
      return localSssSecretKey.getKeySpec();
    }
    return null;
  }
  
  @Override
  protected void checkAlgorithm(String paramString)
    throws InvalidKeyException
  {
    // Unlike the base, accepts only SSS and compares case-sensitively, so PBKDF2 or scrypt keys
    // are refused.
    if (!paramString.equals(algorithm)) {
      throw new InvalidKeyException("Invalid key: was " + paramString + " expected " + algorithm);
    }
  }
  
  @Override
  public SecretKey engineGenerateSecret(KeySpec paramKeySpec)
    throws InvalidKeySpecException
  {
    // Recovery runs only on the JAVA device, so a device list without it fails before the spec is
    // read.
    if (!deviceTypes.contains(Device.JAVA)) {
      throw new InvalidKeySpecException("Key not supported by device type.");
    }
    if (!(paramKeySpec instanceof SSSKeySpec)) {
      throw new InvalidKeySpecException("Key spec type not supported.");
    }
    SSSKeySpec localSSSKeySpec = (SSSKeySpec)paramKeySpec;
    
    int i = localSSSKeySpec.getKeyThreshold();
    
    byte[] arrayOfByte1 = localSSSKeySpec.getModulus();
    byte[][] arrayOfByte = localSSSKeySpec.getXData();
    byte[][] arrayOfByte2 = localSSSKeySpec.getYData();
    // Each of the x and y share lists must hold at least threshold entries; for example, threshold
    // 3 with two x shares is refused.
    if ((arrayOfByte.length < i) || (arrayOfByte2.length < i)) {
      throw new InvalidKeySpecException("Not enough shared data to reconstruct the secret.");
    }
    byte[] arrayOfByte3 = localSSSKeySpec.getDigestData();
    try
    {
      KeyBuilder localKeyBuilder = CryptoModuleFactory.getModule(provider, Device.JAVA).getKeyBuilder();
      
      // The key builder gets the modulus, both share lists, the digest and the digest data; its
      // parameter and crypto errors become InvalidKeySpecException with the same message.
      com.rsa.crypto.SecretKey localSecretKey = localKeyBuilder.recoverShamirSecretKey(arrayOfByte1, arrayOfByte, arrayOfByte2, localSSSKeySpec.getDigest(), arrayOfByte3);
      
      return new BaseSecretKey(localSecretKey);
    }
    catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException)
    {
      throw new InvalidKeySpecException(localInvalidAlgorithmParameterException.getMessage());
    }
    catch (CryptoException localCryptoException)
    {
      throw new InvalidKeySpecException(localCryptoException.getMessage());
    }
    finally
    {
      // The modulus, shares and digest data read from the spec are wiped on every exit, success or
      // failure.
      SensitiveDataWiper.clear(arrayOfByte1);
      SensitiveDataWiper.clear(arrayOfByte);
      SensitiveDataWiper.clear(arrayOfByte2);
      SensitiveDataWiper.clear(arrayOfByte3);
    }
  }
}
