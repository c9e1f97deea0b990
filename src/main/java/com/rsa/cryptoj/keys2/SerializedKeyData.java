/*
 * Serializable carrier for a key's name, provider, IV, size arrays and wrap parameters, with the
 * data bytes attached afterwards through setData.
 */
package com.rsa.cryptoj.keys2;

import com.rsa.cryptoj.keys.KeyWrapException;
import java.io.Serializable;

final class SerializedKeyData
  implements Serializable
{
  String name;
  ProviderType provider;
  KeyWrapException parameters;
  byte[] data;
  int[] sizes;
  int[] extraSizes;
  byte[] iv;

  SerializedKeyData(String name, ProviderType provider, byte[] iv, int[] sizes, int[] extraSizes, KeyWrapException parameters)
  {
    this.name = name;
    this.provider = provider;
    this.sizes = sizes;
    this.extraSizes = extraSizes;
    this.iv = iv;
    this.parameters = parameters;
  }

  public void setData(byte[] data) {
    this.data = data;
  }

  /**
   * Deserializing this object yields null in its place.
   */
  public Object readResolve() {
    return null;
  }
}
