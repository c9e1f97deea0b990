package com.rsa.cryptoj.keys;

import com.rsa.crypto.DHParams;
import com.rsa.crypto.KeyBuilder;

public class DhParamSets
{
  /**
   * Entries form fixed groups of p, g, length and q for 1024 and 2048 bits. The 512-bit group has
   * no q and ends at index 10. These are the JDK's default groups: 1024 is the RFC 2409 Oakley
   * group 2 and 2048 the RFC 3526 group 14 (safe primes, q = (p - 1) / 2).
   */
  private static final byte[][] DH_PARAM_FILES =
          ParamsResourceLoader.load("FixedDHParams.bin");

  private static final byte[] p1024 = DH_PARAM_FILES[0];
  private static final byte[] g1024 = DH_PARAM_FILES[1];
  private static final int l1024 = ByteUtil.readInt(DH_PARAM_FILES[2], 0, DH_PARAM_FILES[2].length);
  private static final byte[] q1024 = DH_PARAM_FILES[3];

  private static final byte[] p2048 = DH_PARAM_FILES[4];
  private static final byte[] g2048 = DH_PARAM_FILES[5];
  private static final int l2048 = ByteUtil.readInt(DH_PARAM_FILES[6], 0, DH_PARAM_FILES[6].length);
  private static final byte[] q2048= DH_PARAM_FILES[7];

  private static final byte[] p512 = DH_PARAM_FILES[8];
  private static final byte[] g512 = DH_PARAM_FILES[9];
  private static final int l512 = ByteUtil.readInt(DH_PARAM_FILES[10], 0, DH_PARAM_FILES[10].length);

  /**
   * Only sizes 512, 1024 and 2048 are supported. Any other size returns null. The 512-bit set
   * passes a null q.
   */
  public static final DHParams newParams(KeyBuilder builder, int size)
  {
    switch (size)
    {
      case 1024:
        return builder.newDHParams(p1024, g1024, q1024, l1024);
      case 2048:
        return builder.newDHParams(p2048, g2048, q2048, l2048);
      case 512:
        return builder.newDHParams(p512, g512, null, l512);
      default:
        return null;
    }
  }
}
