package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSParameters;

import java.security.SecureRandom;

import javax.crypto.SecretKey;

/**
 * <p>Defines the parameters required for encryption.
 * This includes algorithm, optional unprotected attributes and key.</p>
 */
public final class EncryptionParameters implements CMSParameters {

  private final String algorithm;
  private final SecretKey key;
  private final Attribute[] attributes;
  private final SecureRandom random;

  /**
   * EncryptionParameters constructor.
   *
   * @param algorithm        the encryption algorithm
   * @param key              the content encryption key
   * @param authAttributes   optional attributes
   * @param random           a SecureRandom object
   * @throws IllegalArgumentException if the algorithm is null, or the key is null or shorter
   *                                  than 40 bits
   */
  public EncryptionParameters(
      String algorithm,
      SecretKey key,
      Attribute[] authAttributes,
      SecureRandom random) {

    validate(algorithm, key);

    this.key = key;
    this.algorithm = algorithm;
    this.attributes = authAttributes;
    this.random = random;
  }

  private void validate(String algorithm, SecretKey key) {
    if (algorithm == null) {
      throw new IllegalArgumentException("Encryption algorithm cannot be null.");
    }

    // Five bytes is the 40-bit minimum.
    if (key == null || key.getEncoded().length < 5) {
      throw new IllegalArgumentException("The secret key cannot be empty or smaller than 40 bits.");
    }
  }

  public String getAlgorithm() {
    return this.algorithm;
  }

  public SecretKey getKey() {
    return this.key;
  }

  public Attribute[] getAttributes() {
    return this.attributes;
  }

  public SecureRandom getRandom() {
    return this.random;
  }
}
