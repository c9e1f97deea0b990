package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;

/**
 * Builds module keys from key data arrays, the layout KeyCodec and the JSAFE key classes use: the
 * domain parameters first, as DomainParamsFactory reads them, and the key value last. RSA keys
 * carry no parameters: (n, e) for a public key; (n, d), the eight CRT values (n, e, d, p, q, dP,
 * dQ, qInv) or the multi-prime layout (n, e, d, count, primes, exponents, coefficients) for a
 * private key. An EC public value is an encoded point.
 */
public final class KeyBuilder2
{
  private KeyBuilder2()
  {
  }

  // The parameters in front of the last array, or null when only the value is given
  private static DomainParams leadingParams(String alg, byte[][] data, KeyBuilder kb)
  {
    // A single array holds only the key value, so there are no parameters.
    if (data.length < 2)
      return null;
    byte[][] params = new byte[data.length - 1][];
    // Every array but the last is a parameter, e.g. four arrays give three parameter arrays and
    // one key value.
    System.arraycopy(data, 0, params, 0, params.length);
    return DomainParamsFactory.decode(alg, params, kb);
  }

  public static PublicKey buildPublicKey(String alg, byte[][] data, CryptoModule module)
  {
    KeyBuilder kb = module.getKeyBuilder();
    // contains matches any algorithm name with RSA in it. The data is then (n, e).
    if (alg.contains("RSA"))
      return kb.newRSAPublicKey(data[0], data[1]);
    return buildPublicKey(alg, new byte[][] { data[data.length - 1] }, leadingParams(alg, data, kb), module);
  }

  /**
   * A public key from its value alone over the given domain parameters.
   */
  public static PublicKey buildPublicKey(String alg, byte[][] value, DomainParams params, CryptoModule module)
  {
    KeyBuilder kb = module.getKeyBuilder();
    if (alg.equals("EC"))
    {
      // The encoded point is split into its x and y coordinates.
      byte[][] point = ByteUtil.decodePoint(value[0], 0, value[0].length);
      return kb.newECPublicKey(point[0], point[1], (ECParams) params);
    }
    if (alg.equals("DSA"))
      return kb.newDSAPublicKey(value[0], (PQGParams) params);
    // Any algorithm other than EC and DSA is built as DH.
    return kb.newDHPublicKey(value[0], (PQGParams) params);
  }

  public static PrivateKey buildPrivateKey(String alg, byte[][] data, CryptoModule module)
  {
    KeyBuilder kb = module.getKeyBuilder();
    if (alg.contains("RSA"))
    {
      // The layout is told apart by array count: 2 is (n, d), 8 is CRT, anything else is
      // multi-prime.
      if (data.length == 2)
        return kb.newRSAPrivateKey(data[0], data[1]);
      if (data.length == 8)
        return kb.newRSAPrivateKey(data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7], null);
      // Multi-prime: the primes, exponents and coefficients beyond the first two primes go on as
      // (prime, exponent, coefficient) triples.
      int count = ByteUtil.bytesToInt(data[3]);
      // Layout: n, e, d and count at 0-3, then count primes, count exponents and count-1
      // coefficients. E.g. count 3: primes 4-6, exponents 7-9, coefficients 10-11, and the third
      // prime's triple is data[6], data[9], data[11].
      int primes = 4;
      int exponents = primes + count;
      int coefficients = exponents + count;
      // count must be at least 2. A count of 2 gives an empty others array.
      byte[][] others = new byte[(count - 2) * 3][];
      for (int i = 2; i < count; i++)
      {
        others[(i - 2) * 3] = data[primes + i];
        others[(i - 2) * 3 + 1] = data[exponents + i];
        others[(i - 2) * 3 + 2] = data[coefficients + i - 1];
      }
      return kb.newRSAPrivateKey(data[0], data[1], data[2], data[primes], data[primes + 1], data[exponents],
        data[exponents + 1], data[coefficients], others);
    }
    return buildPrivateKey(alg, new byte[][] { data[data.length - 1] }, leadingParams(alg, data, kb), module);
  }

  /**
   * A private key from its value alone over the given domain parameters.
   */
  public static PrivateKey buildPrivateKey(String alg, byte[][] value, DomainParams params, CryptoModule module)
  {
    KeyBuilder kb = module.getKeyBuilder();
    if (alg.equals("EC"))
      return kb.newECPrivateKey(value[0], (ECParams) params);
    if (alg.equals("DSA"))
      return kb.newDSAPrivateKey(value[0], (PQGParams) params);
    return kb.newDHPrivateKey(value[0], (PQGParams) params);
  }
}
