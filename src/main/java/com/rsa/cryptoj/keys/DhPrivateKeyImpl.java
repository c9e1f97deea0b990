/*
 * Wraps a Diffie-Hellman private key from the crypto module as a JSAFE private key and converts it
 * to and from three named formats: the domain parameters followed by the private value, the
 * private value alone, and a BER encoding. The key held in privateKey is the source of every
 * output. The BER bytes are cached in the inherited raw-data slot, and setKeyData(String,
 * byte[][]) clears that cache first. Formats that need domain parameters are offered only when
 * hasDeviceKey reports that the key carries them.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_SerializedPrivateKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.io.NotSerializableException;

public final class DhPrivateKeyImpl extends JSAFE_PrivateKey
{
  private static final String FORMAT_DH_PRIVATE_KEY = "DHPrivateKey";
  private static final String FORMAT_DH_PRIVATE_KEY_BER = "DHPrivateKeyBER";
  private static final String FORMAT_DH_PRIVATE_VALUE = "DHPrivateValue";
  private static final long   serialVersionUID = 3848981025511839625L;

  DhPrivateKeyImpl(CryptoModule module, PrivateKey key)
  {
    super( module, key.getAlg() );
    privateKey = key;
  }

  DhPrivateKeyImpl(CryptoModule module, String alg)
  {
    super( module, alg );
  }

  /**
   * Encodes the key to BER once and caches it with setRawData, so later calls reuse those bytes
   * until setKeyData clears them; with no key loaded an empty array is returned.
   */
  private byte[][] getBerKeyData()
  {
    if(privateKey == null)
    {
      byte[][] key = new byte[0][];
      return key;
    }
    if(!hasRawData)
    {
      setRawData( KeyCodec.encodeDhPrivateKey(
        (DHPrivateKey)privateKey
        ) );
    }
    return new byte[][] { getRawData() };
  }

  @Override protected boolean hasDeviceKey()
  {
    return privateKey != null
      && ((DHPrivateKey)privateKey).getParams() != null;
  }

  /**
   * Returns x as octets padded by padToLength to the byte length of q when q is present, otherwise
   * to the DHParams maximum exponent length; with neither, or with no parameters, the octets are
   * returned unpadded. For a q of 224 bits, (224 + 7) / 8 gives 28 bytes.
   */
  @Override protected byte[] getKeyEncoding()
  {
    byte[] absKey =
      ((DHPrivateKey)privateKey).getX().toOctetString();
    PQGParams params = ((DHPrivateKey)privateKey).getParams();
    if (params == null)
    {
      return absKey;
    }
    int bitLength;
    if (params.getQ() != null)
    {
      bitLength = params.getQ().getBitLength();
    }
    else if (params instanceof DHParams)
    {
      bitLength =((DHParams)params).getMaxExponentLen();
    }
    else
    {
      return absKey;
    }
    // Round the bit length up to whole bytes
    bitLength += 7;
    return padToLength( absKey, bitLength / 8);
  }

  @Override protected DomainParams getDomainParams()
  {
    return ((DHPrivateKey)privateKey).getParams();
  }

  @Override public byte[][] getKeyData()
  {
    byte[][] key;
    if(privateKey == null || !hasDeviceKey())
    {
      key = new byte[0][];
    }
    else
    {
      PQGParams    params;
      String       alg;
      // The encoding is labelled X942DH only when the parameters are DHParams with a q value;
      // other parameters are labelled DH.
      if (
        ((DHPrivateKey)privateKey).getParams() instanceof DHParams
        && ((DHPrivateKey)privateKey).getParams().getQ() != null)
      {
        alg = "X942DH";
        params = ((DHPrivateKey)privateKey).getParams();
      }
      else
      {
        alg = "DH";
        params = ((DHPrivateKey)privateKey).getParams();
      }
      // The result is the encoded parameter arrays with the padded private value appended as the
      // last element.
      key = ByteUtil.concat(
        DomainParamsFactory.encode(
          alg,
          params
          ),
        new byte[][] { getKeyEncoding() }
        );
    }
    return key;
  }

  @Override public byte[][] getKeyData(String format)
  throws JSAFE_UnimplementedException
  {
    if(FORMAT_DH_PRIVATE_KEY.equals(format))
    {
      return getKeyData();
    }
    else if (FORMAT_DH_PRIVATE_KEY_BER.equals(format))
    {
      return getBerKeyData();
    }
    else if (FORMAT_DH_PRIVATE_VALUE.equals(format))
    {
      byte[][] key;
      // This format needs no domain parameters, so it is available whenever a key is loaded.
      if(privateKey == null)
      {
        key = new byte[0][];
      }
      else
      {
        key = new byte[][] { getKeyEncoding() };
      }
      return key;
    }
    else
    {
      throw new JSAFE_UnimplementedException(
        "Unsupported format: " + format
        );
    }
  }

  @Override public int getMaximumKeyLength()
  {
    return 4096;
  }

  @Override public int getMinimumKeyLength()
  {
    return 256;
  }

  @Override public String[] getSupportedGetFormats()
  {
    String[] formats;
    if (privateKey == null)
    {
      formats = new String[0];
    }
    else if (!hasDeviceKey())
    {
      formats = new String[] { FORMAT_DH_PRIVATE_VALUE,
                               FORMAT_DH_PRIVATE_KEY_BER };
    }
    else
    {
      formats = new String[] { FORMAT_DH_PRIVATE_KEY,
                               FORMAT_DH_PRIVATE_VALUE,
                               FORMAT_DH_PRIVATE_KEY_BER };
    }
    return formats;
  }

  @Override public String[] getSupportedSetFormats()
  {
    return new String[] { FORMAT_DH_PRIVATE_KEY,
                          FORMAT_DH_PRIVATE_VALUE,
                          FORMAT_DH_PRIVATE_KEY_BER };
  }

  @Override public void setKeyData(String format, byte[][] key)
  throws JSAFE_InvalidKeyException,
         JSAFE_UnimplementedException
  {
    // Dropping the cached BER makes getBerKeyData encode whichever key is loaded next.
    clearRawData();
    if(FORMAT_DH_PRIVATE_KEY.equals(format))
    {
      setKeyData(key);
    }
    else if (FORMAT_DH_PRIVATE_KEY_BER.equals(format))
    {
      loadKeyBER(key);
    }
    else if (FORMAT_DH_PRIVATE_VALUE.equals(format))
    {
      checkKeyDataLength(1, key);
      // When parameters are already held, the single new value is joined with them into a fresh DH
      // key through KeyBuilder2; otherwise loading falls to loadKeyData.
      if (hasDeviceKey())
      {
        privateKey = KeyBuilder2.buildPrivateKey(
          "DH",
          key,
          ((DHPrivateKey)privateKey).getParams(),
          cryptoModule
          );
      }
      else
      {
        loadKeyData(key);
      }
    }
    else
    {
      throw new JSAFE_UnimplementedException(
        "Unsupported format: " + format
        );
    }
  }

  @Override public void setKeyData(byte[][] key)
  throws JSAFE_InvalidKeyException
  {
    // The combined format must carry exactly 4 or 7 arrays; null or any other count is rejected
    // before loading.
    if (key == null || !(key.length == 4 || key.length == 7))
    {
      throw new JSAFE_InvalidKeyException(
        "Invalid key data length, expected 4 or 7."
        );
    }
    loadKeyData( key );
  }

  /**
   * Java serialization writes a JSAFE_SerializedPrivateKey holding the BER encoding in place of
   * this object, and an unimplemented-format error becomes NotSerializableException.
   */
  Object writeReplace( ) throws NotSerializableException
  {
    try
    {
      return new JSAFE_SerializedPrivateKey(
        getKeyData( FORMAT_DH_PRIVATE_KEY_BER )[0]
        );
    }
    catch (JSAFE_UnimplementedException ex)
    {
      throw new NotSerializableException(
        "Cannot serialize key type " + algorithm
        );
    }
  }

}
