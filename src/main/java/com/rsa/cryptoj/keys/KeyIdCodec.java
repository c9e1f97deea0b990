package com.rsa.cryptoj.keys;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.OctetStringContainer;
import com.rsa.asn1.SequenceContainer;
import com.rsa.crypto.BigNum;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DHPublicKey;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.DSAPublicKey;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPoint;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.Key;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.crypto.SecretKey;

/**
 * Key identifiers of PKCS #11 keys and the moving of keys between crypto modules.
 * <p>
 * The category and use constants are compared by reference (PKCS11Keys, PrivateKeyImpl), so
 * callers pass the constants themselves. A key id a PKCS11Key reports is the device's id behind
 * two 4-byte tags; the encoded form of a key spec (PKCS11EncodedKeySpec) is the DER SEQUENCE of
 * the manufacturer id and that key id, both OCTET STRINGs.
 */
public final class KeyIdCodec
{
  /** Key categories: the PKCS #11 object classes. */
  public static final byte[] CLASS_PUBLIC = { 0, 0, 0, 2 };
  public static final byte[] CLASS_PRIVATE = { 0, 0, 0, 3 };
  public static final byte[] SECRET_KEY = { 0, 0, 0, 4 };

  /** Key uses: the PKCS #11 key types RSA, DSA and EC. */
  public static final byte[] TYPE_PRIMARY = { 0, 0, 0, 0 };
  public static final byte[] TYPE_SECONDARY = { 0, 0, 0, 1 };
  public static final byte[] EC_FORMAT = { 0, 0, 0, 3 };

  /** The tags in front of the device id of a public, a private and a secret key. */
  public static final byte[] KEY_TYPE = { 0, 0, 0, 2 };
  public static final byte[] KEY_OPTIONS = { 0, 0, 0, 0 };
  public static final byte[] SOURCE_FORMAT = { 0, 0, 0, 3 };
  public static final byte[] TARGET_FORMAT = { 0, 0, 0, 0 };
  public static final byte[] HEADER = { 0, 0, 0, 4 };
  public static final byte[] AES_TYPE = { 0, 0, 0, 0x1f };
  public static final byte[] GENERIC_TYPE = { 0, 0, 0, 0x10 };

  private KeyIdCodec()
  {
  }

  /**
   * The key id as a PKCS11Key reports it: the two tags, then the device's id.
   */
  public static byte[] encodeKeyId(byte[] deviceKeyId, byte[] first, byte[] second)
  {
    // E.g. tags {0,0,0,2} and {0,0,0,0} with device id {0x01,0x02} give 00 00 00 02 00 00 00 00 01
    // 02.
    return ByteUtil.concat(ByteUtil.concat(first, second), deviceKeyId);
  }

  /**
   * The DER SEQUENCE of the manufacturer id and the key id.
   */
  public static byte[] encode(byte[] manufacturerId, byte[] keyId) throws ASN_Exception
  {
    // EndContainer closes the SEQUENCE the first container opens, so both OCTET STRINGs are inside
    // it.
    return ASN1.derEncode(new ASN1Container[] {
      new SequenceContainer(0, true, 0),
      new OctetStringContainer(0, true, 0, manufacturerId, 0, manufacturerId.length),
      new OctetStringContainer(0, true, 0, keyId, 0, keyId.length),
      new EndContainer() });
  }

  /**
   * The manufacturer id and the key id of an encoding made by encode.
   */
  public static byte[][] decode(byte[] encoding)
  {
    OctetStringContainer manufacturerId = new OctetStringContainer(0);
    OctetStringContainer keyId = new OctetStringContainer(0);
    try
    {
      // Decoding uses BER, so non-DER encodings of the same SEQUENCE are read as well.
      ASN1.berDecode(encoding, 0, new ASN1Container[] {
        new SequenceContainer(0), manufacturerId, keyId, new EndContainer() });
    }
    catch (ASN_Exception e)
    {
      // Decode errors become an unchecked SecurityException, with the ASN.1 error as its cause.
      throw new SecurityException("Could not decode the PKCS #11 key id.", e);
    }
    // Each value is cut from its container's data at the container's offset and length.
    return new byte[][] {
      ByteUtil.copy(manufacturerId.data, manufacturerId.dataOffset, manufacturerId.dataLen),
      ByteUtil.copy(keyId.data, keyId.dataOffset, keyId.dataLen) };
  }

  /**
   * The key built anew in the given module from its values, or null when the key already belongs
   * to that module or its values can't be read (a key held on a device).
   */
  public static Key toModuleKey(Key key, CryptoModule module)
  {
    // An observed module builds its keys on the module it wraps.
    CryptoModule underlying = module instanceof ObservedCryptoModule ? ((ObservedCryptoModule) module).getDelegate() : module;
    // Keys already in this module, or in the module an observed one wraps, are not rebuilt.
    if (key == null || key.getCryptoModule() == module || key.getCryptoModule() == underlying)
    {
      return null;
    }
    KeyBuilder kb = module.getKeyBuilder();
    if (key instanceof RSAPrivateKey)
    {
      RSAPrivateKey rsa = (RSAPrivateKey) key;
      // Without a readable private exponent the key can't be rebuilt from its values.
      if (rsa.getD() == null)
      {
        return null;
      }
      // Without CRT values, only (n, d) is carried over.
      if (!rsa.hasCRTInfo())
      {
        return kb.newRSAPrivateKey(bytes(rsa.getN()), bytes(rsa.getD()));
      }
      byte[][] others = null;
      // Any primes beyond the first two are carried over as the key reports them.
      if (rsa.isMultiprime())
      {
        BigNum[] info = rsa.getOtherMultiPrimeInfo();
        others = new byte[info.length][];
        for (int i = 0; i < info.length; i++)
        {
          others[i] = bytes(info[i]);
        }
      }
      return kb.newRSAPrivateKey(bytes(rsa.getN()), bytes(rsa.getE()), bytes(rsa.getD()), bytes(rsa.getP()),
                                 bytes(rsa.getQ()), bytes(rsa.getExpP()), bytes(rsa.getExpQ()), bytes(rsa.getCoeff()), others);
    }
    if (key instanceof RSAPublicKey)
    {
      RSAPublicKey rsa = (RSAPublicKey) key;
      return kb.newRSAPublicKey(bytes(rsa.getN()), bytes(rsa.getE()));
    }
    if (key instanceof DSAPrivateKey)
    {
      DSAPrivateKey dsa = (DSAPrivateKey) key;
      // The parameters are remade in the target module through their encoded form under the
      // extended name.
      return dsa.getX() == null ? null : kb.newDSAPrivateKey(bytes(dsa.getX()), (PQGParams) params("DSAParametersExtended", dsa.getParams(), kb));
    }
    if (key instanceof DSAPublicKey)
    {
      DSAPublicKey dsa = (DSAPublicKey) key;
      return kb.newDSAPublicKey(bytes(dsa.getY()), (PQGParams) params("DSAParametersExtended", dsa.getParams(), kb));
    }
    if (key instanceof DHPrivateKey)
    {
      DHPrivateKey dh = (DHPrivateKey) key;
      // Parameters with a q take the X942DH encoding, and others take the DH one.
      return dh.getX() == null ? null : kb.newDHPrivateKey(bytes(dh.getX()), (PQGParams) params(dhName(dh.getParams()), dh.getParams(), kb));
    }
    if (key instanceof DHPublicKey)
    {
      DHPublicKey dh = (DHPublicKey) key;
      return kb.newDHPublicKey(bytes(dh.getY()), (PQGParams) params(dhName(dh.getParams()), dh.getParams(), kb));
    }
    if (key instanceof ECPrivateKey)
    {
      ECPrivateKey ec = (ECPrivateKey) key;
      return ec.getD() == null ? null : kb.newECPrivateKey(bytes(ec.getD()), (ECParams) params("ECParametersExtended", ec.getParams(), kb));
    }
    if (key instanceof ECPublicKey)
    {
      ECPublicKey ec = (ECPublicKey) key;
      ECPoint w = ec.getPublicPoint();
      return kb.newECPublicKey(w.getX(), w.getY(), (ECParams) params("ECParametersExtended", ec.getParams(), kb));
    }
    if (key instanceof SecretKey)
    {
      byte[] data = ((SecretKey) key).getKeyData();
      if (data == null)
      {
        return null;
      }
      // The key bytes are wiped after the new key is built, and also when building fails.
      try
      {
        return kb.newSecretKey(data, 0, data.length, key.getAlg());
      }
      finally
      {
        SensitiveDataWiper.clear(data);
      }
    }
    // Any other key type is not converted.
    return null;
  }

  /**
   * The key in the given module as toModuleKey builds it anew, or null when it belongs to that
   * module already or can't be built anew: the caller then uses its own key and wipes only a copy.
   */
  public static Key convertKey(Key key, CryptoModule module)
  {
    return toModuleKey(key, module);
  }

  private static DomainParams params(String alg, DomainParams params, KeyBuilder kb)
  {
    if (params == null)
    {
      return null;
    }
    // A named curve is remade by name so it stays named in the target module. Explicit curves make
    // an encode-decode round trip.
    if (params instanceof ECParams && ((ECParams) params).getCurveName() != null)
    {
      return kb.newECParams(((ECParams) params).getCurveName());
    }
    return DomainParamsFactory.decode(alg, DomainParamsFactory.encode(alg, params), kb);
  }

  private static String dhName(PQGParams params)
  {
    // Null parameters count as DH.
    return params != null && params.getQ() != null ? "X942DH" : "DH";
  }

  private static byte[] bytes(BigNum value)
  {
    // Null passes through, so an absent value stays null in the new key.
    return value == null ? null : value.toOctetString();
  }
}
