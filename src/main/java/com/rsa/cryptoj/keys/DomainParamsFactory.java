package com.rsa.cryptoj.keys;

import com.rsa.crypto.BigNum;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DSAParams;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PQGParams;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Turns domain parameters into the component arrays the JSAFE key and parameter formats and
 * DomainParamsCodec use, and back through a module's KeyBuilder. The layouts, by algorithm name:
 * <ul>
 * <li>DSA: p, q, g; "DSAParametersExtended" adds the seed, the counter and the digest id.</li>
 * <li>DH: p, g and the maximum exponent length (null when not set).</li>
 * <li>X942DH: p, g, q, j, seed and counter (the last three may be null or left out).</li>
 * <li>EC: version, field type, prime or binary field terms, a, b, seed, base point, order and
 * cofactor; "ECParametersExtended" adds the digest id and the base point seed and digest id, the
 * twelve slots of DomainParamsCodec.decodeECParams. A named curve is one slot, its name.</li>
 * </ul>
 */
public final class DomainParamsFactory
{
  /**
   * Codes stored in slot 1 of the EC layout. decodeEC reads them back.
   */
  private static final int FIELD_PRIME = 4;
  private static final int FIELD_TRINOMIAL = 1;
  private static final int FIELD_PENTANOMIAL = 2;
  private static final int FIELD_GAUSSIAN = 3;

  private DomainParamsFactory()
  {
  }

  /**
   * The component arrays of the parameters in the layout the algorithm name selects.
   */
  public static byte[][] encode(String alg, DomainParams params)
  {
    // "Extended" anywhere in the name selects the longer layout.
    boolean extended = alg.indexOf("Extended") != -1;
    if (alg.startsWith("DSA"))
    {
      PQGParams pqg = (PQGParams) params;
      if (!extended)
      {
        return new byte[][] { bytes(pqg.getP()), bytes(pqg.getQ()), bytes(pqg.getG()) };
      }
      byte[] seed = null;
      byte[] counter = null;
      byte[] digest = null;
      if (pqg instanceof DSAParams)
      {
        DSAParams dsa = (DSAParams) pqg;
        seed = ByteUtil.copy(dsa.getSeed());
        // A counter is written only when a seed exists.
        counter = seed == null ? null : ByteUtil.intToBytes(dsa.getCounter());
        digest = digestId(dsa.getDigest());
      }
      // A PQGParams that is not DSAParams leaves the three extra slots null.
      return new byte[][] { bytes(pqg.getP()), bytes(pqg.getQ()), bytes(pqg.getG()), seed, counter, digest };
    }
    // EC is tested before both DH checks, so a name containing both, such as "ECDH", takes the EC
    // layout.
    if (alg.indexOf("EC") != -1)
    {
      return encodeEC((ECParams) params, extended);
    }
    // X942DH must be tested before DH because its name contains "DH".
    if (alg.indexOf("X942DH") != -1)
    {
      PQGParams pqg = (PQGParams) params;
      byte[] j = null;
      byte[] seed = null;
      byte[] counter = null;
      if (pqg instanceof DHParams)
      {
        DHParams dh = (DHParams) pqg;
        j = bytes(dh.getJ());
        seed = ByteUtil.copy(dh.getSeed());
        counter = seed == null ? null : ByteUtil.intToBytes(dh.getCounter());
      }
      // Here q is third (p, g, q), unlike DSA's p, q, g.
      return new byte[][] { bytes(pqg.getP()), bytes(pqg.getG()), bytes(pqg.getQ()), j, seed, counter };
    }
    if (alg.indexOf("DH") != -1)
    {
      PQGParams pqg = (PQGParams) params;
      byte[] maxExponentLen = null;
      // A maximum exponent length of 0 or less is written as null.
      if (pqg instanceof DHParams && ((DHParams) pqg).getMaxExponentLen() > 0)
      {
        maxExponentLen = ByteUtil.intToBytes(((DHParams) pqg).getMaxExponentLen());
      }
      return new byte[][] { bytes(pqg.getP()), bytes(pqg.getG()), maxExponentLen };
    }
    throw new InvalidAlgorithmParameterException("Unknown domain parameters: " + alg);
  }

  /**
   * Domain parameters built with the KeyBuilder from component arrays in the layout of encode.
   */
  public static DomainParams decode(String alg, byte[][] data, KeyBuilder kb)
  {
    if (alg.startsWith("DSA"))
    {
      // Fewer than six arrays, or no seed, gives plain PQG parameters. In that case the counter
      // and digest are not read.
      if (data.length < 6 || data[3] == null)
      {
        return kb.newPQGParams(data[0], data[1], data[2]);
      }
      return kb.newDSAParams(data[0], data[1], data[2], data[3], ByteUtil.bytesToInt(data[4]),
                             ObjectIdentifiers.toAlgorithmName(data[5], null));
    }
    if (alg.indexOf("EC") != -1)
    {
      return decodeEC(data, kb);
    }
    if (alg.indexOf("X942DH") != -1)
    {
      // Seed and counter are optional. Arrays too short to hold them give null.
      byte[] seed = data.length > 4 ? data[4] : null;
      byte[] counter = data.length > 5 ? data[5] : null;
      return kb.newDHParams(data[0], data[1], data[2], seed, counter, 0);
    }
    if (alg.indexOf("DH") != -1)
    {
      // An absent or null slot 2 means no maximum exponent length (0).
      int maxExponentLen = data.length > 2 && data[2] != null ? ByteUtil.bytesToInt(data[2]) : 0;
      return kb.newDHParams(data[0], data[1], null, maxExponentLen);
    }
    throw new InvalidAlgorithmParameterException("Unknown domain parameters: " + alg);
  }

  private static byte[][] encodeEC(ECParams ec, boolean extended)
  {
    // The layout has 9 slots, or 12 when extended. Slot 0 holds the layout version, 1 or 2.
    byte[][] ret = new byte[extended ? 12 : 9][];
    ret[0] = new byte[] { (byte) (extended ? 2 : 1) };
    if (ec.getFieldType() == ECParams.PRIME_FIELD)
    {
      ret[1] = ByteUtil.intToBytes(FIELD_PRIME);
      ret[2] = bytes(ec.getFieldPrime());
    }
    else
    {
      // The field size, then the middle terms of the reduction polynomial, lowest first, each as
      // a 4-byte big-endian integer.
      int[] terms = ec.getFieldMidTerms();
      // No middle terms means a Gaussian basis, one term a trinomial, and otherwise a pentanomial.
      int type = terms == null ? FIELD_GAUSSIAN : terms.length == 1 ? FIELD_TRINOMIAL : FIELD_PENTANOMIAL;
      ret[1] = ByteUtil.intToBytes(type);
      int[] sorted = terms == null ? new int[0] : (int[]) terms.clone();
      Arrays.sort(sorted);
      // Example: field size 163 with terms {7, 6, 3} gives 16 bytes holding 163, 3, 6, 7.
      byte[] field = new byte[4 + 4 * sorted.length];
      ByteUtil.writeInt(ec.getFieldSize(), field, 0);
      for (int i = 0; i < sorted.length; i++)
      {
        ByteUtil.writeInt(sorted[i], field, 4 + 4 * i);
      }
      ret[2] = field;
    }
    ret[3] = bytes(ec.getA());
    ret[4] = bytes(ec.getB());
    ret[5] = ByteUtil.copy(ec.getSeed());
    ret[6] = ec.getBase().getEncoded();
    ret[7] = bytes(ec.getOrder());
    // The cofactor is signed two's complement, unlike bytes(). Cofactor 2 gives {0x02}, and 128
    // gives {0x00, 0x80}. decodeEC reads it unsigned, so both read back unchanged.
    ret[8] = BigInteger.valueOf(ec.getCofactor()).toByteArray();
    if (extended)
    {
      ret[9] = digestId(ec.getDigest());
      ret[10] = ByteUtil.copy(ec.getBaseSeed());
      ret[11] = digestId(ec.getBaseDigest());
    }
    return ret;
  }

  private static ECParams decodeEC(byte[][] data, KeyBuilder kb)
  {
    // A named curve is one slot of name bytes, read with the platform default charset.
    if (data.length == 1)
    {
      return kb.newECParams(new String(data[0]));
    }
    byte[][] base = ByteUtil.decodePoint(data[6], 0, data[6].length);
    // A missing cofactor is taken as 1.
    int cofactor = data[8] == null ? 1 : new BigInteger(1, data[8]).intValue();
    // The curve seed in slot 5 is preferred. Otherwise the base point seed of the extended layout
    // (slot 10) is used.
    byte[] seed = data[5] != null ? data[5] : data.length > 10 ? data[10] : null;
    // The point form of the base, 4 for an uncompressed point.
    int encoding = data[6][0];
    int type = ByteUtil.bytesToInt(data[1]);
    if (type == FIELD_PRIME)
    {
      return kb.newECParams(data[2], data[3], data[4], base[0], base[1], data[7], cofactor, seed, null, encoding);
    }
    int fieldSize;
    int[] terms;
    if (type == FIELD_GAUSSIAN)
    {
      // The Gaussian encoding is the 4-byte field size alone, so reading it as an unsigned integer
      // gives the same value.
      fieldSize = new BigInteger(1, data[2]).intValue();
      terms = null;
    }
    else if (type == FIELD_TRINOMIAL || type == FIELD_PENTANOMIAL)
    {
      fieldSize = ByteUtil.readInt(data[2], 0, 4);
      // A trinomial has one term and a pentanomial three, read in stored (ascending) order.
      terms = new int[type == FIELD_TRINOMIAL ? 1 : 3];
      for (int i = 0; i < terms.length; i++)
      {
        terms[i] = ByteUtil.readInt(data[2], 4 + 4 * i, 4);
      }
    }
    else
    {
      throw new InvalidAlgorithmParameterException("Unknown field representation.");
    }
    return kb.newECParams(fieldSize, terms, data[3], data[4], base[0], base[1], data[7], cofactor, seed, null, encoding);
  }

  private static byte[] bytes(BigNum value)
  {
    // Null stays null, so absent components keep empty slots.
    return value == null ? null : value.toOctetString();
  }

  private static byte[] digestId(String digest)
  {
    // The digest is stored as a one-byte algorithm id.
    return digest == null ? null : new byte[] { ObjectIdentifiers.toAlgorithmId(digest) };
  }
}
