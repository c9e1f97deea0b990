package com.rsa.cryptoj.keys;

import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PQGParams;

public class PqgParamSets
{
  /**
   * Entries form fixed groups of p, q and g for 512, 1024, 2048 and 3072 bits: the JDK's default
   * DSA domain parameters for those sizes (q of 160, 160, 224 and 256 bits).
   */
  private static final byte[][] PQG_PARAM_FILES =
          ParamsResourceLoader.load("FixedPQGParams.bin");

  /**
   * Only sizes 512, 1024, 2048 and 3072 have a set. Any other size returns null, and the caller
   * generates parameters instead.
   */
  public static final PQGParams newParams(KeyBuilder builder, int size)
  {
    int index;
    switch (size)
    {
      case 512:
        index = 0;
        break;
      case 1024:
        index = 3;
        break;
      case 2048:
        index = 6;
        break;
      case 3072:
        index = 9;
        break;
      default:
        return null;
    }
    // Each set is three consecutive entries p, q, g, so 2048 bits reads entries 6, 7 and 8, and
    // the file must list sets in ascending size order.
    return builder.newPQGParams(PQG_PARAM_FILES[index], PQG_PARAM_FILES[index + 1], PQG_PARAM_FILES[index + 2]);
  }
}
