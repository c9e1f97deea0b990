package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.CMSParameters;

/**
 * <p>Defines the parameters of a digest operation of a cryptographic envelope.
 * </p>
 */
public class DigestParameters implements CMSParameters {

  private final String algorithmName;

  /**
   * DigestParameters constructor.
   *
   * @param algorithmName the name of the algorithm used for digest operation.
   */
  public DigestParameters(String algorithmName) {
    // Only null is rejected; whether the name is supported is checked by the encoder.
    checkAlgorithm(algorithmName);
    this.algorithmName = algorithmName;
  }

  private void checkAlgorithm(String algorithmName) {
    if (algorithmName == null) {
      throw new IllegalArgumentException("Digest algorithm cannot be null.");
    }
  }

  public String getAlgorithm() {
    return algorithmName;
  }

}
