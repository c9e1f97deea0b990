/*
 * Wraps a module DH public key in the JSAFE public-key interface. Whether the key carries domain
 * parameters decides what can be read back: with parameters, the parameter arrays followed by Y;
 * without them, only the bare value or the BER array. The BER form is encoded once and cached as
 * raw data, and every setKeyData(String, byte[][]) call first clears that cache so it never
 * outlives the key it was built from. publicKey and the raw-data state live in the superclass and
 * are shared by all of these methods.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DHPublicKey;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PublicKey;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * JSAFE_PublicKey implementation for DH, the public side of DhPrivateKeyImpl, with three formats:
 * DHPublicKey (domain parameters plus value), DHPublicValue (value only) and DHPublicKeyBER (one
 * encoded array).
 */
public final class DhPublicKeyWrapper extends JSAFE_PublicKey
{
  private static final String FORMAT_DH_PUBLIC_KEY = "DHPublicKey";
  private static final String FORMAT_DH_PUBLIC_KEY_BER = "DHPublicKeyBER";
  private static final String FORMAT_DH_PUBLIC_VALUE = "DHPublicValue";

  DhPublicKeyWrapper(CryptoModule module, PublicKey key)
  {
    super( module, key.getAlg() );
    publicKey = key;
  }

  DhPublicKeyWrapper(CryptoModule module, String alg)
  {
    super( module, alg );
  }

  /**
   * Returns an empty array when no key is loaded. Otherwise the key is encoded only the first time
   * and the cached raw data is reused until clearRawData runs.
   */
  private byte[][] getBerKeyData()
  {
    if(publicKey == null)
    {
      return new byte[0][];
    }
    if(!rawDataSet)
    {
      setRawData( KeyCodec.encodeDhPublicKey( (DHPublicKey)publicKey ) );
    }
    return new byte[][] { getRawData() };
  }

  /**
   * Whether the key carries domain parameters.
   */
  @Override protected boolean isCompatible()
  {
    // False either when no key is loaded or when the key has no parameters; getKeyData and
    // getSupportedGetFormats both depend on this.
    return publicKey != null
      && ((DHPublicKey)publicKey).getParams() != null;
  }

  @Override protected DomainParams getDomainParams()
  {
    return ((DHPublicKey)publicKey).getParams();
  }

  /**
   * Returns the public value Y as an octet string.
   */
  @Override protected byte[] encodeKey()
  {
    return ((DHPublicKey)publicKey).getY().toOctetString();
  }

  @Override public byte[][] getKeyData()
  {
    // Gives the encoded domain parameters followed by one final array holding Y.
    if(publicKey == null || !isCompatible())
    {
      return new byte[0][];
    }
    PQGParams params = ((DHPublicKey)publicKey).getParams();
    // X942DH is used only for DHParams that carry q, as for the private key.
    String alg = (params instanceof DHParams && params.getQ() != null) ? "X942DH" : "DH";
    return ByteUtil.concat( DomainParamsFactory.encode( alg, params ),
                            new byte[][] { encodeKey() } );
  }

  @Override public byte[][] getKeyData(String format)
  throws JSAFE_UnimplementedException
  {
    // Each of the three format names has its own path; any other name, including null, throws
    // JSAFE_UnimplementedException.
    if(FORMAT_DH_PUBLIC_KEY.equals(format))
    {
      return getKeyData();
    }
    else if (FORMAT_DH_PUBLIC_KEY_BER.equals(format))
    {
      return getBerKeyData();
    }
    else if (FORMAT_DH_PUBLIC_VALUE.equals(format))
    {
      // The bare value does not need parameters, so this format works for every loaded key.
      if(publicKey == null)
      {
        return new byte[0][];
      }
      return new byte[][] { encodeKey() };
    }
    else
    {
      throw new JSAFE_UnimplementedException( "Unsupported format: " + format );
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
    if (publicKey == null)
    {
      return new String[0];
    }
    // A key without parameters offers only the value and BER formats, because getKeyData would
    // return an empty array for it.
    if (!isCompatible())
    {
      return new String[] { FORMAT_DH_PUBLIC_VALUE, FORMAT_DH_PUBLIC_KEY_BER };
    }
    return new String[] { FORMAT_DH_PUBLIC_KEY, FORMAT_DH_PUBLIC_VALUE, FORMAT_DH_PUBLIC_KEY_BER };
  }

  @Override public String[] getSupportedSetFormats()
  {
    return new String[] { FORMAT_DH_PUBLIC_KEY, FORMAT_DH_PUBLIC_VALUE, FORMAT_DH_PUBLIC_KEY_BER };
  }

  @Override public void setKeyData(String format, byte[][] key)
  throws JSAFE_InvalidKeyException,
         JSAFE_UnimplementedException
  {
    // Clears the cached BER encoding before any change, so getBerKeyData encodes the new key
    // instead of returning stale bytes.
    clearRawData();
    if(FORMAT_DH_PUBLIC_KEY.equals(format))
    {
      setKeyData(key);
    }
    else if (FORMAT_DH_PUBLIC_KEY_BER.equals(format))
    {
      setKeyDataBer(key);
    }
    else if (FORMAT_DH_PUBLIC_VALUE.equals(format))
    {
      // Exactly one array, the public value, is expected.
      checkKeyDataLength(1, key);
      // With parameters present the key is rebuilt from the new value over the current parameters;
      // otherwise the value alone is loaded.
      if (isCompatible())
      {
        publicKey = KeyBuilder2.buildPublicKey( "DH", key,
          ((DHPublicKey)publicKey).getParams(), cryptoModule );
      }
      else
      {
        setKeyDataFromFormat(key);
      }
    }
    else
    {
      throw new JSAFE_UnimplementedException( "Unsupported format: " + format );
    }
  }

  @Override public void setKeyData(byte[][] key)
  throws JSAFE_InvalidKeyException
  {
    // Domain parameters (3 or 6 arrays) followed by the public value.
    if (key == null || !(key.length == 4 || key.length == 7))
    {
      throw new JSAFE_InvalidKeyException( "Invalid key data length, expected 4 or 7." );
    }
    setKeyDataFromFormat( key );
  }
}
