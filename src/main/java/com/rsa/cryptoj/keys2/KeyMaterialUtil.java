package com.rsa.cryptoj.keys2;

import java.util.Arrays;

/**
 * Helpers on key material.
 */
final class KeyMaterialUtil {

  private KeyMaterialUtil() {
  }

  /** Overwrites the key bytes with zeros. */
  static void clear(KeyMaterial key) {
    byte[] bytes = key.getKeyBytes();
    if (bytes != null)
      Arrays.fill(bytes, (byte) 0);
  }
}
