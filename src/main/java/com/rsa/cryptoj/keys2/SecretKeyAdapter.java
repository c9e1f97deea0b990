/*
 * Presents a KeyMaterial as a javax.crypto SecretKey in RAW format, mapping algorithm names to AES
 * or DESede. On serialization it is replaced by a SecretKeySpec built from the raw bytes and the
 * mapped name.
 */
package com.rsa.cryptoj.keys2;

import com.rsa.cryptoj.keys.Clearable;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SecretKeyAdapter implements Clearable, SecretKey
{
  public SecretKeyAdapter(KeyMaterial key)
  {
    this.key = key;
  }

  KeyMaterial key;
  private Object readResolve()
  {
    return new SecretKeySpec(getEncoded(), getAlgorithm());
  }

  public KeyMaterial getKey()
  {
    return key;
  }

  @Override
  public void clear()
  {
    KeyMaterialUtil.clear(key);
  }

  public String getAlgorithm()
  {
    String algorithm = key.getAlgorithmName();
    // Any name starting with AES, such as AES128, becomes AES; 3DES_EDE in any letter case becomes
    // DESede.
    if (algorithm.startsWith("AES")) {
      return "AES";
    }
    else if (algorithm.equalsIgnoreCase("3DES_EDE"))
      return "DESede";
    else
      return algorithm;

  }

  public byte[] getEncoded() {
    byte[] encoded = key.getKeyBytes();
    // An empty key array is reported as null rather than as zero length.
    return encoded.length <= 0 ? null : encoded;
  }

  public String getFormat()
  {
    return "RAW";
  }

  private static final String AES = "AES";
}
