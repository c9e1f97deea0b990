package com.rsa.cryptoj.keys2;

import com.rsa.cryptoj.keys.SensitiveDataWiper;

/**
 * Helpers on key material.
 */
final class KeyMaterialUtil {

  private KeyMaterialUtil() {
  }

  /** Overwrites the key bytes with zeros. */
  static void clear(KeyMaterial key) {
    // Wipes the held array in place, because getKeyBytes hands it out uncopied.
    SensitiveDataWiper.clear(key.getKeyBytes());
  }
}
