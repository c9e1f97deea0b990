/*
 * Represents a PKCS#11 private key by reference: the manufacturer id and key id name the key,
 * alongside a label and a key-type marker, and no key material is held. Getters return array
 * clones, so changes to a returned array do not reach the stored ids.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;

/**
 * PKCS#11 private key, referenced by manufacturer id and key id.
 */
public final class PrivateKeyImpl implements PrivateKey
{
  private CryptoModule cryptoModule;
  private byte[] manufacturerId;
  private byte[] keyId;
  private String label;
  private byte[] keyType;

  /**
   * Stores the arrays as given, so later changes by the caller show through.
   */
  PrivateKeyImpl(CryptoModule theModule, byte[] manufacturerId, byte[] keyId, String label, byte[] keyType)
  {
    cryptoModule = theModule;
    this.manufacturerId = manufacturerId;
    this.keyId = keyId;
    this.label = label;
    this.keyType = keyType;
  }

  public byte[] getManufacturerId()
  {
    return (byte[])manufacturerId.clone();
  }

  public byte[] getKeyId()
  {
    return (byte[])keyId.clone();
  }

  public String getLabel()
  {
    return label;
  }

  @Override
  public void clearSensitiveData()
  {
  }

  @Override
  public Object clone()
  {
    PrivateKeyImpl key;
    try
    {
      key = (PrivateKeyImpl)super.clone();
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
  public boolean isValid()
  {
    return true;
  }

  @Override
  public String getAlg()
  {
    // Any marker other than the first two codec types reports EC.
    return keyType == KeyIdCodec.TYPE_PRIMARY ? "RSA" : keyType == KeyIdCodec.TYPE_SECONDARY ? "DSA" : "EC";
  }

  @Override
  public CryptoModule getCryptoModule()
  {
    return cryptoModule;
  }
}
