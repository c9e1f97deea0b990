/*
 * Carries the hash, mask-generation, mask-hash and label algorithm names plus label bytes returned
 * by DomainParamsCodec.decodeOaepParams; the label array is stored as passed.
 */
package com.rsa.cryptoj.keys;

public class OaepParams
{
  public final String hashAlgorithm;
  public final String maskGenAlgorithm;
  public final String maskHashAlgorithm;
  public final String labelAlgorithm;
  public final byte[] labelData;

  public OaepParams(final String ha, final String mga, final String mgha,
    final String la, final byte[] ld)
  {
    hashAlgorithm = ha;
    maskGenAlgorithm = mga;
    maskHashAlgorithm = mgha;
    labelAlgorithm = la;
    labelData = ld;
  }
}
