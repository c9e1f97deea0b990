/*
 * Base for the provider's secret-key factories. It turns key specs into provider keys, converts
 * keys back into specs and translates keys from elsewhere. Subclasses narrow it through the hooks
 * checkAlgorithm, checkKeyLength, getKeyBytes and convertKeySpec. When the supplied module is a
 * PKCS #11 device, generation and spec export go through that module. Otherwise each Device in
 * deviceTypes is tried in list order, and the first whose module loads builds the key.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.ncm.key.NcmKeyBuilder;
import com.rsa.jsafe.provider.PKCS11EncodedKeySpec;
import com.rsa.jsafe.provider.PKCS11Key;
import com.rsa.jsafe.provider.PKCS11KeySpec;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Iterator;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public abstract class AbstractSecretKeyFactory
  extends SecretKeyFactorySpi
{
  static final String NULL_KEY_CLASS_MESSAGE = "key or keySpec class is null";
  static final String INVALID_KEY_MESSAGE = "The specified key is invalid.";
  static final String INVALID_KEY_SPEC_MESSAGE = "The specified key spec is invalid.";
  /**
   * Name given to every key this factory builds, and the name checkAlgorithm compares against
   * while ignoring case.
   */
  final String algorithm;
  final SecurityContext provider;
  /**
   * Checked by PKCS11Keys.isPkcs11Device to choose the PKCS #11 route; factories without that
   * route pass null.
   */
  CryptoModule module;
  /**
   * Devices in the order they are tried; an empty list makes the device-based paths end in
   * InvalidKeySpecException.
   */
  final List deviceTypes;
  
  AbstractSecretKeyFactory(String paramString, SecurityContext paramSecurityContext, List paramList, CryptoModule paramCryptoModule)
  {
    algorithm = paramString;
    provider = paramSecurityContext;
    module = paramCryptoModule;
    deviceTypes = paramList;
  }
  
  // Creates the key on the configured PKCS #11 module
  private SecretKey generatePkcs11Secret(KeySpec paramKeySpec)
    throws InvalidKeySpecException
  {
    // PKCS #11 specs are decoded through PKCS11Keys as secret keys; any other spec must be a
    // SecretKeySpec, or getKeyBytes throws.
    com.rsa.crypto.SecretKey localSecretKey;
    if (((paramKeySpec instanceof PKCS11KeySpec)) || ((paramKeySpec instanceof PKCS11EncodedKeySpec)))
    {
      localSecretKey = (com.rsa.crypto.SecretKey)PKCS11Keys.decodeKey(module, paramKeySpec, KeyIdCodec.SECRET_KEY, null);
    }
    else
    {
      CryptoModule localCryptoModule = module;
      // Unwrap an observing module so the cast below applies to the delegate's key builder; a
      // builder of another type makes that cast throw ClassCastException.
      if ((localCryptoModule instanceof ObservedCryptoModule)) {
        localCryptoModule = ((ObservedCryptoModule)localCryptoModule).getDelegate();
      }
      NcmKeyBuilder localNcmKeyBuilder = (NcmKeyBuilder)localCryptoModule.getKeyBuilder();
      
      byte[] arrayOfByte = getKeyBytes(paramKeySpec);
      localSecretKey = localNcmKeyBuilder.newSecretKey(arrayOfByte, 0, arrayOfByte.length, algorithm);
    }
    // Both routes return a DeviceSecretKey, unlike the device-list path, which returns a
    // BaseSecretKey.
    return new DeviceSecretKey(localSecretKey, algorithm);
  }
  
  /**
   * Hook for extra spec types, tried by engineGetKeySpec before the built-in ones; returning null
   * means the class is not handled here.
   */
  protected KeySpec convertKeySpec(SecretKey paramSecretKey, Class paramClass)
    throws InvalidKeySpecException
  {
    return null;
  }
  
  /**
   * Besides its own algorithm, any factory accepts keys named PBKDF2, scrypt or SSS; all in any
   * case.
   */
  protected void checkAlgorithm(String paramString)
    throws InvalidKeyException
  {
    if ((!paramString.equalsIgnoreCase("PBKDF2")) && (!paramString.equalsIgnoreCase("scrypt")) && (!paramString.equalsIgnoreCase("SSS")) && (!paramString.equalsIgnoreCase(algorithm))) {
      throw new InvalidKeyException("Invalid key: was " + paramString + " expected " + algorithm);
    }
  }
  
  /**
   * Length hook used only by engineTranslateKey; the base accepts any length, and subclasses throw
   * InvalidKeyException for sizes their algorithm refuses.
   */
  protected void checkKeyLength(byte[] paramArrayOfByte)
    throws InvalidKeyException
  {}
  
  /**
   * Accepts only SecretKeySpec; getEncoded hands back a fresh copy, so callers may wipe the
   * returned array without altering the spec.
   */
  protected byte[] getKeyBytes(KeySpec paramKeySpec)
    throws InvalidKeySpecException
  {
    if (!(paramKeySpec instanceof SecretKeySpec)) {
      throw new InvalidKeySpecException("The specified key spec is invalid.");
    }
    SecretKeySpec localSecretKeySpec = (SecretKeySpec)paramKeySpec;
    byte[] arrayOfByte = localSecretKeySpec.getEncoded();
    return arrayOfByte;
  }
  
  @Override
  public SecretKey engineGenerateSecret(KeySpec paramKeySpec)
    throws InvalidKeySpecException
  {
    // A PKCS #11 module bypasses the device list entirely.
    if (PKCS11Keys.isPkcs11Device(module)) {
      return generatePkcs11Secret(paramKeySpec);
    }
    Iterator localIterator = deviceTypes.iterator();
    while (localIterator.hasNext())
    {
      Device localDevice = (Device)localIterator.next();
      byte[] arrayOfByte = null;
      try
      {
        // A ModuleException from loading a module or building the key moves on to the next device;
        // other exceptions, including InvalidKeySpecException from getKeyBytes, propagate at once.
        KeyBuilder localKeyBuilder = CryptoModuleFactory.getModule(provider, localDevice).getKeyBuilder();
        
        arrayOfByte = getKeyBytes(paramKeySpec);
        com.rsa.crypto.SecretKey localSecretKey = localKeyBuilder.newSecretKey(arrayOfByte, 0, arrayOfByte.length, algorithm);
        
        return new BaseSecretKey(localSecretKey);
      }
      catch (ModuleException localModuleException) {}finally
      {
        // Runs after success as well, so the copied key bytes are cleared once newSecretKey has
        // returned.
        SensitiveDataWiper.clear(arrayOfByte);
      }
    }
    throw new InvalidKeySpecException("Key not supported by device type.");
  }
  
  @Override
  protected KeySpec engineGetKeySpec(SecretKey paramSecretKey, Class paramClass)
    throws InvalidKeySpecException
  {
    if ((paramSecretKey == null) || (paramClass == null)) {
      throw new InvalidKeySpecException("key or keySpec class is null");
    }
    try
    {
      // A wrong algorithm name is reported as InvalidKeySpecException, the only checked exception
      // this engine method may throw.
      checkAlgorithm(paramSecretKey.getAlgorithm());
    }
    catch (InvalidKeyException localInvalidKeyException)
    {
      throw new InvalidKeySpecException(localInvalidKeyException.getMessage());
    }
    // Subclass spec types are checked first; for example, SssKeyFactory answers SSSKeySpec here.
    KeySpec localKeySpec = convertKeySpec(paramSecretKey, paramClass);
    if (localKeySpec != null) {
      return localKeySpec;
    }
    // On a PKCS #11 module, a PKCS11Key can export only the two PKCS #11 specs, and asking it for
    // SecretKeySpec reaches the final throw. Any other key, or any key on another module, can be
    // exported as SecretKeySpec.
    if ((PKCS11Keys.isPkcs11Device(module)) && ((paramSecretKey instanceof PKCS11Key)))
    {
      PKCS11Key localPKCS11Key = (PKCS11Key)paramSecretKey;
      if (paramClass == PKCS11KeySpec.class) {
        return new PKCS11KeySpec(localPKCS11Key.getManufacturerId(), localPKCS11Key.getKeyId());
      }
      if (paramClass == PKCS11EncodedKeySpec.class) {
        return new PKCS11EncodedKeySpec(PKCS11Keys.encodeKeyIfMissing(null, localPKCS11Key));
      }
    }
    else if (paramClass == SecretKeySpec.class)
    {
      // The spec carries the factory's algorithm name, which may differ in case from the name the
      // key reported.
      return new SecretKeySpec(paramSecretKey.getEncoded(), algorithm);
    }
    throw new InvalidKeySpecException("The specified key spec is invalid.");
  }
  
  @Override
  public SecretKey engineTranslateKey(SecretKey paramSecretKey)
    throws InvalidKeyException
  {
    if (paramSecretKey == null) {
      throw new InvalidKeyException("The specified key is invalid.");
    }
    checkAlgorithm(paramSecretKey.getAlgorithm());
    // A BaseSecretKey is returned unchanged, except under the names PBKDF2, scrypt and SSS that
    // checkAlgorithm lets through; those are rebuilt under this factory's algorithm. The test is
    // case-sensitive, so a BaseSecretKey named pbkdf2 is returned as is.
    if ((paramSecretKey instanceof BaseSecretKey) && (!"PBKDF2".equals(paramSecretKey.getAlgorithm())) && (!"scrypt".equals(paramSecretKey.getAlgorithm())) && (!"SSS".equals(paramSecretKey.getAlgorithm()))) {
      return paramSecretKey;
    }
    // Any key that gets rebuilt must expose its bytes in RAW format.
    if (!"RAW".equalsIgnoreCase(paramSecretKey.getFormat())) {
      throw new InvalidKeyException("Inappropriate key format: " + paramSecretKey.getFormat());
    }
    byte[] arrayOfByte = paramSecretKey.getEncoded();
    checkKeyLength(arrayOfByte);
    // ModuleSelector gets the same provider and device list and builds the key from the
    // length-checked bytes.
    com.rsa.crypto.SecretKey localSecretKey = ModuleSelector.getSecretKey(algorithm, arrayOfByte, 0, arrayOfByte.length, provider, deviceTypes);
    return new BaseSecretKey(localSecretKey);
  }
}
