package com.rsa.cryptoj.keys;

import support.text.format.util.MessageUtils;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DSAPublicKey;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PublicKey;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * Wrapper for public DSA keys.
 */
public final class DsaPublicKeyWrapper extends JSAFE_PublicKey
{
  static final String FORMAT_PUBLIC_KEY = "DSAPublicKey";
  static final String FORMAT_PUBLIC_KEY_EXTENDED = "DSAPublicKeyExtended";
  static final String FORMAT_PUBLIC_VALUE = "DSAPublicValue";
  static final String FORMAT_PUBLIC_KEY_BER = "DSAPublicKeyBER";
  static final String FORMAT_PUBLIC_KEY_X957_BER = "DSAPublicKeyX957BER";


  DsaPublicKeyWrapper (CryptoModule cryptoModule,
                       PublicKey rsapub)
  {
    super (cryptoModule, rsapub.getAlg ());
    this.publicKey = rsapub;
  }


  DsaPublicKeyWrapper (CryptoModule cryptoModule,
                       String alg)
  {
    super (cryptoModule, alg);
  }

  /**
   * Getting the encoding of the key.
   * @param encoding - the encoding name, or null for the default one
   * @return the array of encoded key
   */
  public byte[][] encodeKey (String encoding)
  {

    byte [] baKeyValue;

    // Returns an empty outer array when no key is held, so callers get "nothing to encode" rather
    // than an exception.
    if (publicKey == null)
    {
      return new byte [0][];
    }
    else if(encoding == null && rawDataSet == true)
    {
      return new byte[][]{ getRawData() };
    }
    else
    {
      baKeyValue =
        KeyCodec.encodeDsaPublicKeyInfo(encoding,
          (DSAPublicKey) publicKey);
    }

    // Only the default (null) encoding is handed to setRawData(byte[]); the caller gets a clone, so
    // changing the returned array cannot alter the bytes setRawData() received.
    if(encoding == null)
    {
      setRawData(baKeyValue);
      baKeyValue = (byte[]) baKeyValue.clone();
    }

    return new byte[][]{ baKeyValue };
  }


  /**
   * Whether the key carries domain parameters.
   */
  @Override
  protected boolean isCompatible ()
  {
    return this.publicKey != null && ((DSAPublicKey) publicKey).getParams()!= null;
  }

  @Override
  protected DomainParams getDomainParams ()
  {
    // Returns the PQG parameters from getPqgParams().
    return getPqgParams();

  }

  /**
   * Returns the public value Y as an octet string.
   */
  @Override
  protected byte[] encodeKey ()
  {
    return ((DSAPublicKey) publicKey).getY ().toOctetString ();
  }


  protected PQGParams getPqgParams ()
  {
    return ((DSAPublicKey) publicKey).getParams ();
  }


  /**
   * Returns this key's domain parameters and key data.
   */
  public byte[][] getKeyData ()
  {
    // The plain and extended formats need domain parameters; a public value with no parameters
    // yields an empty array.
    if (publicKey == null || !isCompatible())
    {
      return new byte[0][];
    }
    else
    {
      byte[][] domainParams = DomainParamsFactory.encode ("DSA",
                                                       ((DSAPublicKey) publicKey).getParams ());
      byte[][] keyData = {encodeKey()};

      return ByteUtil.concat (domainParams, keyData);
    }
  }



  /**
   * Returns this key's domain parameters and key data using the specified
   * format.
   */
  public byte[][] getKeyData (String format)
  throws JSAFE_UnimplementedException
  {
    if (FORMAT_PUBLIC_KEY.equals (format))
    {
      return getKeyData ();
    }

    else if (FORMAT_PUBLIC_KEY_BER.equals (format))
    {
      return encodeKey (null);
    }

    else if (FORMAT_PUBLIC_KEY_X957_BER.equals (format))
    {
      return encodeKey ("DSAX957");
    }
    
    else if (FORMAT_PUBLIC_KEY_EXTENDED.equals (format))
    {
      if (publicKey == null || !isCompatible())
      {
        return new byte[0][];
      }
      else
      {
        byte[][] keyData = {encodeKey()};
        byte[][] domainParams = DomainParamsFactory.encode ("DSAParametersExtended",
                                                       ((DSAPublicKey) publicKey).getParams ());
        return ByteUtil.concat (domainParams, keyData);
      }
    }

    else if (FORMAT_PUBLIC_VALUE.equals (format))
    {
      if (publicKey == null)
      {
        return new byte [0][];
      }
      else
      {
        byte [][] baResult = {encodeKey()};
        return baResult;
      }
    }
    else if ("KeyToken".equals (format))
    {
      com.rsa.crypto.ncm.key.j token;

      // Only a key of type com.rsa.crypto.ncm.key.g has a token to report.
      if (! (publicKey instanceof com.rsa.crypto.ncm.key.g))
      {
        throw new JSAFE_UnimplementedException ("KeyToken is only supported " +
                                                "for PKCS11 keys.");
      }

      token = (com.rsa.crypto.ncm.key.g) publicKey;

      return new byte[][] {
              ByteUtil.toBytes(token.getManufacturerID()),
              ByteUtil.toBytes(token.getKeyID()) };
    }

    throw new JSAFE_UnimplementedException (
      MessageUtils.concat("Unsupported format: ", format));
  }


  public int getMaximumKeyLength ()
  {
    return 4096;
  }


  public int getMinimumKeyLength ()
  {
    return 512;
  }



  public String[] getSupportedGetFormats()
  {
    if (publicKey == null)
    {
      return new String [0];
    }
    // Unlike the private DSA key, this list is the same whether or not parameters are present, and
    // it includes KeyToken, which getSupportedSetFormats leaves out.
    return new String []
    {
      FORMAT_PUBLIC_KEY,
      FORMAT_PUBLIC_KEY_EXTENDED,
      FORMAT_PUBLIC_VALUE,
      FORMAT_PUBLIC_KEY_BER,
      FORMAT_PUBLIC_KEY_X957_BER,
      "KeyToken",
    };
  }



  public String[] getSupportedSetFormats()
  {
    return new String []
    {
      FORMAT_PUBLIC_KEY,
      FORMAT_PUBLIC_KEY_EXTENDED,
      FORMAT_PUBLIC_VALUE,
      FORMAT_PUBLIC_KEY_BER,
      FORMAT_PUBLIC_KEY_X957_BER,
    };
  }



  public void setKeyData (byte[][] keyData) throws JSAFE_InvalidKeyException
  {
    checkKeyDataLength (4, keyData);
    setKeyDataFromFormat(keyData);
  }



  public void setKeyData (String format, byte[][] deviceKeyData)
  throws JSAFE_InvalidKeyException,
    JSAFE_UnimplementedException
  {
    PublicKey key;
    // clearRawData() runs first, before the format check, so it is called even when the format is rejected.
    clearRawData();
    if (FORMAT_PUBLIC_KEY.equals (format))
    {
      setKeyData(deviceKeyData);
      return;
    }
    else if (FORMAT_PUBLIC_KEY_BER.equals (format) ||
             FORMAT_PUBLIC_KEY_X957_BER.equals (format))
    {
      setKeyDataBer(deviceKeyData);
      return;
    }
    else if (FORMAT_PUBLIC_KEY_EXTENDED.equals (format))
    {
      checkKeyDataLength (7, deviceKeyData);
      setKeyDataFromFormat(deviceKeyData);
      return;
    }
    else if (FORMAT_PUBLIC_VALUE.equals (format))
    {
      checkKeyDataLength (1, deviceKeyData);

      // Without existing parameters, the value goes to setKeyDataFromFormat(deviceKeyData) and no key object is
      // built.
      if (!isCompatible())
      {
        setKeyDataFromFormat(deviceKeyData);
        return;
      }
      key = KeyBuilder2.buildPublicKey("DSA",
                          deviceKeyData,
                          ((DSAPublicKey) publicKey).getParams(),
                          cryptoModule);
    }
    else if ("KeyToken".equals(format))
    {
      // With no module, only deviceKeyData[1] is stored in keyToken, and publicKey keeps its earlier value.
      if (cryptoModule == null)
      {
        // Without a module only the token is kept.
        keyToken = deviceKeyData[1];
        return;
      }
      else
      {
        key = ((com.rsa.crypto.ncm.key.e) (cryptoModule instanceof ObservedCryptoModule
                ? ((ObservedCryptoModule) cryptoModule).getDelegate () : cryptoModule).getKeyBuilder ()).d(deviceKeyData[1]);
      }
    }

    else
    {
      throw new JSAFE_UnimplementedException (
        MessageUtils.concat("Unsupported format: ", format));
    }
    // Only the PublicValue and KeyToken branches reach this line.
    this.publicKey = key;
  }
}
