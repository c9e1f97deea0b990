package com.rsa.cryptoj.keys2;

/**
 * Raw key bytes with the name of their algorithm.
 */
public interface KeyMaterial extends CryptoObject {

  /**
   * Goes with getKeyBytes; clearing wipes those bytes but not this name.
   */
  String getAlgorithmName();

  /** Returns the key bytes held, not a copy, so they can be wiped. */
  byte[] getKeyBytes();
}
