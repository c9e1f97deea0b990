/*
 * Represents a PKCS#11 public key by reference, naming it by manufacturer id and key id with a
 * label and a key-type marker. It serves both the module's PublicKey and the provider's PKCS11Key,
 * so the JCA getAlgorithm delegates to getAlg and getEncoded builds an encoding through
 * PKCS11Keys.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.PKCS11Key;

/**
 * PublicKeyImpl() implementation of PublicKey which deals with PKCS#11
 * operations
 */
public final class PublicKeyImpl implements PublicKey, PKCS11Key
{
  private CryptoModule cryptoModule;
  private byte[] manufacturerId;
  private byte[] keyId;
  private String label;
  private byte[] keyType;

  /**
   * Keeps the caller's arrays; only the getters hand out clones.
   */
  PublicKeyImpl(CryptoModule theModule, byte[] manufacturerId, byte[] keyId, String label, byte[] keyType)
  {
    cryptoModule = theModule;
    this.manufacturerId = manufacturerId;
    this.keyId = keyId;
    this.label = label;
    this.keyType = keyType;
  }

  @Override
  public byte[] getManufacturerId()
  {
    return (byte[])manufacturerId.clone();
  }

  @Override
  public byte[] getKeyId()
  {
    return (byte[])keyId.clone();
  }

  /* definitions for PublicKey */

  @Override
  public boolean isValid(SecureRandom rand)
  {
    // Reports valid without consulting the token; rand is unused.
    return true;
  }

  /* Implement Key */

  @Override
  public String getAlg()
  {
    // Any marker other than the first two codec types reports EC.
    return keyType == KeyIdCodec.TYPE_PRIMARY ? "RSA" : keyType == KeyIdCodec.TYPE_SECONDARY ? "DSA" : "EC";
  }

  @Override
  public void clearSensitiveData()
  {
  }

  @Override
  public Object clone()
  {
    PublicKeyImpl key;
    try
    {
      key = (PublicKeyImpl)super.clone();
    }
    catch(CloneNotSupportedException e)
    {
      throw new SecurityException(e);
    }
    key.cryptoModule = cryptoModule;
    key.manufacturerId = ByteUtil.copy(manufacturerId);
    key.keyId = ByteUtil.copy(keyId);
    key.label = label;
    key.keyType = keyType;
    return key;
  }

  @Override
  public void delete()
  {
    // Does nothing.
  }

  @Override
  public CryptoModule getCryptoModule()
  {
    return cryptoModule;
  }

  @Override
  public byte[] getEncoded()
  {
    // Passes null as the first argument with this key as the second, so the encoding comes
    // entirely from PKCS11Keys.
    return PKCS11Keys.encodeKeyIfMissing(null, this);
  }

  @Override
  public String getFormat()
  {
    return "PKCS11Key";
  }

  /* Implement java.security.key */

  @Override
  public String getAlgorithm()
  {
    return getAlg();
  }
}
