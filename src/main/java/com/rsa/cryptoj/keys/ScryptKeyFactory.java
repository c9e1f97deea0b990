/*
 * Password-based key factory for scrypt. A PBEKeySpec is derived into a key by trying each
 * device's module in order, and a SecretKeySpec is imported as ready key material. The PBEKeySpec
 * iteration count is not an iteration count here: it carries the scrypt block size,
 * parallelization and cost exponent, which deriveKeyWithModule unpacks and range-checks. Password
 * and salt copies taken from specs are wiped in finally blocks, and each KDF object is cleared
 * after use. Translation defers to the base after a case-sensitive name check.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.KDF;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.SensitiveData;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Iterator;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class ScryptKeyFactory
  extends AbstractSecretKeyFactory
{
  private static final String UNSUPPORTED_KEY_MESSAGE = "Only JsafeJCE KDF keys are supported.";
  private static final int DEFAULT_P = 1;
  private static final int DEFAULT_R = 32;
  private static final int DEFAULT_LOG2N = 14;
  private static final int MAX_P = 255;
  private static final int MAX_R = 255;
  private static final int MIN_KEY_BITS = 8;
  private static final int MIN_SALT_BYTES = 16;
  
  public ScryptKeyFactory(SecurityContext paramSecurityContext, List paramList)
  {
    super("scrypt", paramSecurityContext, paramList, null);
  }
  
  /**
   * Imports raw bytes on the first device whose module loads; a ModuleException skips to the next
   * device, and the copied bytes are wiped after every attempt, whether it succeeded or not.
   */
  private SecretKey importSecretKey(SecretKeySpec paramSecretKeySpec)
    throws InvalidKeySpecException
  {
    Iterator localIterator = deviceTypes.iterator();
    while (localIterator.hasNext())
    {
      Device localDevice = (Device)localIterator.next();
      byte[] arrayOfByte = null;
      try
      {
        CryptoModule localCryptoModule = CryptoModuleFactory.getModule(provider, localDevice);
        
        arrayOfByte = paramSecretKeySpec.getEncoded();
        com.rsa.crypto.SecretKey localSecretKey = localCryptoModule.getKeyBuilder().newSecretKey(arrayOfByte, 0, arrayOfByte.length, algorithm);
        
        return new BaseSecretKey(localSecretKey);
      }
      catch (ModuleException localModuleException) {}finally
      {
        SensitiveDataWiper.clear(arrayOfByte);
      }
    }
    throw new InvalidKeySpecException("Key not supported by device type.");
  }
  
  /**
   * Only the device loop lives here: NoSuchAlgorithmException or ModuleException moves to the next
   * device. Parameter and password-key errors stop at once as InvalidKeySpecException, and an
   * empty or exhausted list ends in the final throw.
   */
  private SecretKey deriveKey(char[] paramArrayOfChar, byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws InvalidKeySpecException
  {
    Iterator localIterator = deviceTypes.iterator();
    while (localIterator.hasNext())
    {
      Device localDevice = (Device)localIterator.next();
      try
      {
        CryptoModule localCryptoModule = CryptoModuleFactory.getModule(provider, localDevice);
        
        return deriveKeyWithModule(paramArrayOfChar, paramArrayOfByte, paramInt1, paramInt2, localCryptoModule);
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
    throw new InvalidKeySpecException("Key not supported by device type.");
  }
  
  /**
   * Callers have already checked for a non-empty password and a key length of 8 to 4096 bits; the
   * salt is passed on unchecked.
   */
  private SecretKey deriveKeyWithModule(char[] paramArrayOfChar, byte[] paramArrayOfByte, int paramInt1, int paramInt2, CryptoModule paramCryptoModule)
    throws InvalidKeySpecException
  {
    SensitiveData localSensitiveData = null;
    PasswordKey localPasswordKey = null;
    try
    {
      KeyBuilder localKeyBuilder = paramCryptoModule.getKeyBuilder();
      // The iteration count packs p (bits 0-7), r (bits 8-15) and log2(N) (bits 16 and up); zero fields take defaults
      int i = paramInt1 & 0xFF;
      int j = paramInt1 >>> 8 & 0xFF;
      int k = paramInt1 >>> 16;
      // Worked example: iteration count 0x0E2001 gives p=1, r=32 and log2(N)=14, and 0 gives the
      // same values through the defaults. A negative count leaves log2(N) at 32768 or more after
      // the unsigned shift, which the check below refuses.
      if (k < 1) {
        k = 14;
      }
      if (j < 1) {
        j = 32;
      }
      if (i < 1) {
        i = 1;
      }
      // The shift binds looser than the minus, so the last test is r >= 2^(26-log2N); with
      // log2(N)=14, r must stay below 4096, and log2(N)=26 fails for every r. r=1 is refused for
      // log2(N) of 16 or more, and p and r need no upper test because the 0xFF masks cap them at
      // 255.
      boolean bool = (k < 1) || (j == 1) && (k >= 16) || (k > 26) || (j >= 1 << 26 - k);
      if (bool) {
        throw new InvalidKeySpecException("Invalid scrypt parameters. (p=" + i + ", r=" + j + ", " + "log2(N)=" + k + ")");
      }
      AlgInputParams localAlgInParams = paramCryptoModule.newAlgInputParams();
      
      localAlgInParams.set("salt", paramArrayOfByte);
      // The KDF receives N itself, e.g. 1 << 14 = 16384.
      localAlgInParams.set("costParameter", 1 << k);
      localAlgInParams.set("blockSize", j);
      localAlgInParams.set("parallelizationParameter", i);
      localAlgInParams.set("keyBits", paramInt2);
      
      localPasswordKey = localKeyBuilder.newPasswordKey(paramArrayOfChar, 0, paramArrayOfChar.length);
      // Held as SensitiveData so the finally block can clear the KDF whether generate succeeds or
      // throws.
      localSensitiveData = paramCryptoModule.newKDF(algorithm);
      com.rsa.crypto.SecretKey localSecretKey = ((KDF)localSensitiveData).generate(localPasswordKey, localAlgInParams);
      // The salt is cloned because engineGenerateSecret wipes the array it passed in once this
      // returns. The packed iteration count is stored, so a later PBEKeySpec carries the same
      // packed value.
      return new PbeSecretKey(localSecretKey, localPasswordKey, paramArrayOfByte.clone(), paramInt1, paramInt2, algorithm);
    }
    catch (RuntimeException localRuntimeException)
    {
      // On a runtime failure the password key is wiped before rethrowing; on success it belongs to
      // the returned PbeSecretKey instead.
      SensitiveDataWiper.clearSensitive(localPasswordKey);
      throw localRuntimeException;
    }
    finally
    {
      // Clears the KDF on every exit once it has been created.
      if (localSensitiveData != null) {
        localSensitiveData.clearSensitiveData();
      }
    }
  }
  
  @Override
  public SecretKey engineGenerateSecret(KeySpec paramKeySpec)
    throws InvalidKeySpecException
  {
    // Raw key material is imported without any derivation.
    if ((paramKeySpec instanceof SecretKeySpec)) {
      return importSecretKey((SecretKeySpec)paramKeySpec);
    }
    if ((paramKeySpec instanceof PBEKeySpec))
    {
      PBEKeySpec localPBEKeySpec = (PBEKeySpec)paramKeySpec;
      byte[] arrayOfByte = null;
      char[] arrayOfChar = null;
      try
      {
        arrayOfChar = localPBEKeySpec.getPassword();
        arrayOfByte = localPBEKeySpec.getSalt();
        
        int i = localPBEKeySpec.getIterationCount();
        int j = localPBEKeySpec.getKeyLength();
        // The key length is in bits and must be 8 to 4096, i.e. 1 to 512 bytes. PBEKeySpec reports
        // 0 when no length was set, which fails here.
        if ((arrayOfChar == null) || (arrayOfChar.length == 0)) {
          throw new InvalidKeySpecException("Password not specified.");
        }
        if ((j < 8) || (j > 4096)) {
          throw new InvalidKeySpecException("Illegal key length.");
        }
        return deriveKey(arrayOfChar, arrayOfByte, i, j);
      }
      finally
      {
        // PBEKeySpec hands out copies of the password and salt, so wiping them leaves the caller's
        // spec intact.
        SensitiveDataWiper.clear(arrayOfChar);
        SensitiveDataWiper.clear(arrayOfByte);
      }
    }
    throw new InvalidKeySpecException("The specified key spec is invalid.");
  }
  
  @Override
  protected KeySpec engineGetKeySpec(SecretKey paramSecretKey, Class paramClass)
    throws InvalidKeySpecException
  {
    if (paramClass == SecretKeySpec.class)
    {
      // Only a BaseSecretKey named exactly scrypt can be exported as raw bytes.
      if ((!(paramSecretKey instanceof BaseSecretKey)) || (!paramSecretKey.getAlgorithm().equals(algorithm))) {
        throw new InvalidKeySpecException("Only JsafeJCE KDF keys are supported.");
      }
      BaseSecretKey localBaseSecretKey = (BaseSecretKey)paramSecretKey;
      return new SecretKeySpec(localBaseSecretKey.getEncoded(), algorithm);
    }
    if (paramClass == PBEKeySpec.class)
    {
      if (!(paramSecretKey instanceof PbeSecretKey)) {
        throw new InvalidKeySpecException("Only JsafeJCE KDF keys are supported.");
      }
      PbeSecretKey localPbeSecretKey = (PbeSecretKey)paramSecretKey;
      byte[] arrayOfByte = null;
      char[] arrayOfChar = null;
      try
      {
        arrayOfChar = localPbeSecretKey.getPassword();
        arrayOfByte = localPbeSecretKey.getSalt();
        
        int i = localPbeSecretKey.getIterationCount();
        int j = localPbeSecretKey.getKeyLength();
        
        // PBEKeySpec copies the arrays it is given, so the spec keeps its values after the finally
        // block wipes these.
        return new PBEKeySpec(arrayOfChar, arrayOfByte, i, j);
      }
      finally
      {
        SensitiveDataWiper.clear(arrayOfChar);
        SensitiveDataWiper.clear(arrayOfByte);
      }
    }
    // Any other class, including null, ends here.
    throw new InvalidKeySpecException("Only javax.crypto.spec.PBEKeySpec supported.");
  }
  
  @Override
  public SecretKey engineTranslateKey(SecretKey paramSecretKey)
    throws java.security.InvalidKeyException
  {
    // Exact, case-sensitive name test. The base then accepts the key and, because scrypt is
    // excluded from its pass-through, rebuilds it from RAW bytes.
    if ((paramSecretKey == null) || (!paramSecretKey.getAlgorithm().equals("scrypt"))) {
      throw new java.security.InvalidKeyException("Expected an scrypt key.");
    }
    return super.engineTranslateKey(paramSecretKey);
  }
}
