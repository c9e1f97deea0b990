/*
 * Password-based key factory for PBKDF2, with the digest chosen by subclass. A PBEKeySpec is
 * turned into a derived key by asking each device module in order for the KDF named
 * PBKDF2/<digest>, and a SecretKeySpec is imported as ready key material. Derived keys are
 * PbeSecretKey objects carrying password, salt, iteration count and key length, which
 * engineGetKeySpec reads back into a PBEKeySpec. Generation and spec export are replaced here,
 * while translation reuses the base after its own name check.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.KDF;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PasswordKey;
import com.rsa.jsafe.provider.PBEKeySpecWithEncoding;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Iterator;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Pbkdf2KeyFactory
  extends AbstractSecretKeyFactory
{
  private static final String UNSUPPORTED_KEY_MESSAGE = "Only JsafeJCE KDF keys supported.";
  /**
   * Digest part of the KDF name; for example, SHA256 gives PBKDF2/SHA256.
   */
  private final String digestName;
  
  public Pbkdf2KeyFactory(String paramString, SecurityContext paramSecurityContext, List paramList)
  {
    // No PKCS #11 module is passed, and algorithm is PBKDF2 whatever the digest.
    super("PBKDF2", paramSecurityContext, paramList, null);
    digestName = paramString;
  }
  
  /**
   * A non-null spec is imported under the name PBKDF2 and the password arguments are ignored;
   * otherwise the password arguments drive a derivation.
   */
  private SecretKey createSecretKey(SecretKeySpec paramSecretKeySpec, char[] paramArrayOfChar1, byte[] paramArrayOfByte, int paramInt1, int paramInt2, String paramString)
    throws InvalidKeySpecException
  {
    SecretKey localResultKey = null;
    
    Iterator localIterator = deviceTypes.iterator();
    while (localIterator.hasNext())
    {
      Device localDevice = (Device)localIterator.next();
      try
      {
        CryptoModule localCryptoModule = CryptoModuleFactory.getModule(provider, localDevice);
        if (paramSecretKeySpec != null)
        {
          byte[] arrayOfByte = paramSecretKeySpec.getEncoded();
          com.rsa.crypto.SecretKey localSecretKey1 = localCryptoModule.getKeyBuilder().newSecretKey(arrayOfByte, 0, arrayOfByte.length, algorithm);
          localResultKey = new BaseSecretKey(localSecretKey1);
          return localResultKey;
        }
        // Derivation parameters go to the KDF by name; keyBits is the bit length from the spec,
        // e.g. 256 for a 32-byte key.
        PasswordKey localPasswordKey = localCryptoModule.getKeyBuilder().newPasswordKey(paramArrayOfChar1, 0, paramArrayOfChar1.length);AlgInputParams localAlgInputParams = localCryptoModule.newAlgInputParams();
        
        localAlgInputParams.set("salt", paramArrayOfByte);
        localAlgInputParams.set("iterCount", paramInt1);
        localAlgInputParams.set("keyBits", paramInt2);
        localAlgInputParams.set("passwordCharset", paramString);
        KDF localKDF = 
          localCryptoModule.newKDF(algorithm + "/" + digestName);
        com.rsa.crypto.SecretKey localSecretKey2 = localKDF.generate(localPasswordKey, localAlgInputParams);
        // The result keeps the password key, salt and counts so it can later be turned back into a
        // PBEKeySpec.
        localResultKey = new PbeSecretKey(localSecretKey2, localPasswordKey, paramArrayOfByte, paramInt1, paramInt2, algorithm);
        
        return localResultKey;
      }
      catch (NoSuchAlgorithmException|ModuleException localNoSuchAlgorithmException) {}catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException)
      {
        throw new InvalidKeySpecException(localInvalidAlgorithmParameterException);
      }
      catch (InvalidKeyException localInvalidKeyException)
      {
        throw new InvalidKeySpecException(localInvalidKeyException);
      }
    }
    // Reached when every device was skipped or the list is empty.
    throw new InvalidKeySpecException("Key not supported by device type.");
  }
  
  @Override
  public SecretKey engineGenerateSecret(KeySpec paramKeySpec)
    throws InvalidKeySpecException
  {
    SecretKeySpec localSecretKeySpec = null;
    byte[] arrayOfByte = null;
    int i = 0;
    char[] arrayOfChar = null;
    int j = 0;
    // Password charset used unless the spec is a PBEKeySpecWithEncoding naming another.
    String str = "US-ASCII";
    if ((paramKeySpec instanceof SecretKeySpec))
    {
      localSecretKeySpec = (SecretKeySpec)paramKeySpec;
    }
    else if ((paramKeySpec instanceof PBEKeySpec))
    {
      if ((paramKeySpec instanceof PBEKeySpecWithEncoding)) {
        str = ((PBEKeySpecWithEncoding)paramKeySpec)
          .getPasswordCharsetName();
      }
      PBEKeySpec localPBEKeySpec = (PBEKeySpec)paramKeySpec;
      arrayOfChar = localPBEKeySpec.getPassword();
      arrayOfByte = localPBEKeySpec.getSalt();
      i = localPBEKeySpec.getIterationCount();
      j = localPBEKeySpec.getKeyLength();
      // Only the password and key length are checked here; salt and iteration count go to the KDF
      // unchecked.
      if ((arrayOfChar == null) || (arrayOfChar.length == 0)) {
        throw new InvalidKeySpecException("Password not specified.");
      }
      // The key length is in bits and must be 8 to 2147483640, the largest multiple of 8 not above
      // Integer.MAX_VALUE. An unset length reads as 0 and fails.
      if ((j < 8) || (j > 2147483640)) {
        throw new InvalidKeySpecException("Illegal key length.");
      }
    }
    else
    {
      throw new InvalidKeySpecException("The specified key spec is invalid.");
    }
    return createSecretKey(localSecretKeySpec, arrayOfChar, arrayOfByte, i, j, str);
  }
  
  @Override
  protected KeySpec engineGetKeySpec(SecretKey paramSecretKey, Class paramClass)
    throws InvalidKeySpecException
  {
    KeySpec localKeySpec = null;
    if (paramClass == SecretKeySpec.class)
    {
      // Only a BaseSecretKey named exactly PBKDF2 (case-sensitive) can be exported as raw bytes; a
      // null key fails the instanceof test and gets the same error.
      if ((!(paramSecretKey instanceof BaseSecretKey)) || (!paramSecretKey.getAlgorithm().equals(algorithm))) {
        throw new InvalidKeySpecException("Only JsafeJCE KDF keys supported.");
      }
      BaseSecretKey localBaseSecretKey = (BaseSecretKey)paramSecretKey;
      localKeySpec = new SecretKeySpec(localBaseSecretKey.getEncoded(), algorithm);
    }
    else if (paramClass == PBEKeySpec.class)
    {
      PbeSecretKey localPbeSecretKey = null;
      byte[] arrayOfByte = null;
      int i = 0;
      int j = 0;
      // Only derived keys hold the password and parameters needed to rebuild a PBEKeySpec.
      if (!(paramSecretKey instanceof PbeSecretKey)) {
        throw new InvalidKeySpecException("Only JsafeJCE KDF keys supported.");
      }
      localPbeSecretKey = (PbeSecretKey)paramSecretKey;
      char[] arrayOfChar = localPbeSecretKey.getPassword();
      arrayOfByte = localPbeSecretKey.getSalt();
      i = localPbeSecretKey.getIterationCount();
      j = localPbeSecretKey.getKeyLength();
    
      // PBEKeySpec copies the password and salt arrays it is given.
      localKeySpec = new PBEKeySpec(arrayOfChar, arrayOfByte, i, j);
    }
    else
    {
      // Any other class, including null, is rejected.
      throw new InvalidKeySpecException("Only javax.crypto.spec.PBEKeySpec supported.");
    }
    return localKeySpec;
  }
  
  @Override
  public SecretKey engineTranslateKey(SecretKey paramSecretKey)
    throws java.security.InvalidKeyException
  {
    // This case-sensitive check comes before the base's case-insensitive one, so only the exact
    // spelling PBKDF2 passes. The base then rebuilds the key from its RAW bytes.
    if ((paramSecretKey == null) || (!paramSecretKey.getAlgorithm().equals("PBKDF2")))
    {
      throw new java.security.InvalidKeyException("Expected a PBKDF2 key.");
    }
    return super.engineTranslateKey(paramSecretKey);
  }
}
