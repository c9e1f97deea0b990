/*
 * Stores AEAD settings (MAC length, authenticated data length and an optional IV) in an
 * AlgInputParams, either from separate values or by unpacking a byte encoding and passing the
 * parts to the same setter.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;

public class AeadParams
{
  public static void setAeadParams(AlgInputParams opts, int macLen,
                                   long authDataLen, byte[] iv, boolean isPartial)
  {
    opts.set("macLen", macLen);
    opts.set("authDataLen", authDataLen);

    // A null or empty IV leaves both IV keys unset.
    if (iv != null && iv.length > 0)
    {
      opts.set(isPartial ? "partialIv" : "rawIv", iv);
    }
  }

  // Layout: one byte MAC length, eight bytes authenticated data length, then the IV.
  public static void setAeadParamsFromBytes(AlgInputParams opts, byte[] encoding)
  {
    int macLen = encoding[0];
    long authDataLen = ByteUtil.readLong(encoding, 1, 8);

    // A 9-byte encoding gives ivLen 0, so no IV is stored. A shorter one makes ivLen negative, and
    // the array allocation throws.
    int ivLen = encoding.length - 1 - 8;
    byte[] iv = new byte[ivLen];
    System.arraycopy(encoding, 1 + 8, iv, 0, ivLen);

    // Decoded IVs are always stored under "rawIv", never "partialIv".
    setAeadParams(opts, macLen, authDataLen, iv, false);
  }
}
