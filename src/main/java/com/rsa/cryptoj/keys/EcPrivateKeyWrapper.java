package com.rsa.cryptoj.keys;

import support.text.format.util.MessageUtils;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.PrivateKey;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_SerializedPrivateKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.io.NotSerializableException;

/**
 * JSAFE_PrivateKey implementation for EC.
 *
 */

public final class EcPrivateKeyWrapper extends JSAFE_PrivateKey
{
  private static final String ALGORITHM_NAME = "EC";
  private static final String FORMAT_PRIVATE_KEY = "ECPrivateKey";
  private static final String FORMAT_PRIVATE_KEY_BER = "ECPrivateKeyBER";
  private static final String FORMAT_PRIVATE_KEY_BER_RSA = "ECPrivateKeyBERRSA";
  private static final String FORMAT_PRIVATE_VALUE = "ECPrivateValue";
  
  private static final long serialVersionUID = -7116977194629107548L;

  
  EcPrivateKeyWrapper (CryptoModule cryptoModule, PrivateKey rsapriv)
  {
    super (cryptoModule, rsapriv.getAlg ());
    this.privateKey = rsapriv;
  }

  EcPrivateKeyWrapper (CryptoModule cryptoModule, String alg)
  {
    super (cryptoModule, alg);
  }


  /**
   * Encode the key in the specified format
   * @return the byte array representations of the key
   */

  private byte[][] encodeKey (String encoding)
  {
    byte [] baKeyValue;

    if (privateKey == null)
    {
      return new byte [0][];
    }
    else if(encoding == null && hasRawData == true)
    {
      return new byte[][]{ getRawData() };
    }
    else
    {
      baKeyValue = KeyCodec.encodeEcPrivateKeyInfo(encoding, (ECPrivateKey) privateKey);
    }

    // Only the default (null) encoding is handed to setRawData(); the caller gets a clone, so changing the
    // returned array cannot alter the bytes setRawData() received.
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
  protected boolean hasDeviceKey ()
  {
    return privateKey != null && ((ECPrivateKey) privateKey).getParams() != null;
  }

  /**
   * Returns the private value, padded to the byte length of the order when known.
   */
  @Override
  public byte[] getKeyEncoding()
  {
    byte[] encoded = ((ECPrivateKey) privateKey).getD ().toOctetString ();


    // Without parameters or an order there is no width to pad to, so D is returned at its natural
    // length.
    if ( ((ECPrivateKey) privateKey).getParams() == null ||
         ((ECPrivateKey) privateKey).getParams().getOrder() == null )
    {
      return encoded;
    }

    // Pads D to the byte length of the curve order, e.g. a 256-bit order gives 32 bytes and a
    // 521-bit order gives 66.
    int orderLength = (((ECPrivateKey) privateKey).getParams().getOrder ().getBitLength () + 7) / 8;
    return padToLength (encoded, orderLength);
  }
  
  @Override
  protected DomainParams getDomainParams ()
  {
    return ((ECPrivateKey) privateKey).getParams ();
  }
  
  public byte[][] getKeyData()
  {
    // Unlike the DSA key, there is no check for parameters here, so whatever getParams() returns
    // is passed to encode.
    if (null == privateKey) 
    {
      return new byte[0][];
    }
    byte[][] domainParams = DomainParamsFactory.encode (ALGORITHM_NAME,
        ((ECPrivateKey) privateKey).getParams ());
    byte[][] keyData = {getKeyEncoding()};

    return ByteUtil.concat (domainParams, keyData);
  }

  public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException
  {
    if (FORMAT_PRIVATE_KEY.equals(format))
    {
      return getKeyData();
    }
    else if (FORMAT_PRIVATE_KEY_BER.equals(format))
    {
      return encodeKey(null);
    }
    else if (FORMAT_PRIVATE_KEY_BER_RSA.equals(format))
    {
      return encodeKey(FORMAT_PRIVATE_KEY_BER_RSA);
    }
    else if (FORMAT_PRIVATE_VALUE.equals(format))
    {
      if (privateKey == null)
      {
          return new byte[0][];
      }
      else
      {
        byte[][] keyData = {getKeyEncoding()};
        return keyData;
      }
    }
    else if ("KeyToken".equals (format))
    {
      com.rsa.crypto.ncm.key.j token;

      // Only a key of type com.rsa.crypto.ncm.key.h can report a token.
      if (! (privateKey instanceof com.rsa.crypto.ncm.key.h))
      {
        throw new JSAFE_UnimplementedException ("KeyToken is only supported " +
                                                "for PKCS11 keys.");
      }

      token = (com.rsa.crypto.ncm.key.h) privateKey;

      return new byte[][] {
              ByteUtil.toBytes(token.getManufacturerID()),
              ByteUtil.toBytes(token.getKeyID()) };
    }
    throw new JSAFE_UnimplementedException(
            MessageUtils.concat("Unsupported format: ", format));
  }

  public int getMaximumKeyLength()
  {
    return 571;
  }

  public int getMinimumKeyLength()
  {
    return 64;
  }

  public String[] getSupportedGetFormats()
  {
    if (privateKey == null)
    {
      return new String[0];
    }
    String[] result =
      {
        FORMAT_PRIVATE_KEY,
        FORMAT_PRIVATE_VALUE,
        FORMAT_PRIVATE_KEY_BER,
        FORMAT_PRIVATE_KEY_BER_RSA,
        "KeyToken",
      };
    return result;
  }

  public String[] getSupportedSetFormats()
  {
    String[] result =
      {
        FORMAT_PRIVATE_KEY,
        FORMAT_PRIVATE_VALUE,
        FORMAT_PRIVATE_KEY_BER,
        FORMAT_PRIVATE_KEY_BER_RSA,
        "KeyToken",
      };
    
    return result;
  }

  public void setKeyData(byte[][] deviceKeyData)
    throws JSAFE_InvalidKeyException
  {
    // The count check checkKeyDataLength(10, ...) runs before loadKeyData() is given the data.
    checkKeyDataLength (10, deviceKeyData);
    loadKeyData(deviceKeyData);
  }

  public void setKeyData(String format, byte[][] keyData)
    throws JSAFE_InvalidKeyException, JSAFE_UnimplementedException
  {
    PrivateKey key;
    // clearRawData() runs before any format is matched, so it is called even when the format is rejected.
    clearRawData();
    if (FORMAT_PRIVATE_KEY.equals(format))
    {
      setKeyData(keyData);
      return;
    }
    else if (FORMAT_PRIVATE_KEY_BER.equals(format) ||
             FORMAT_PRIVATE_KEY_BER_RSA.equals(format))
    {
      loadKeyBER(keyData);
      return;
    }
    else if (FORMAT_PRIVATE_VALUE.equals(format))
    {
      // A bare private value needs the parameters of a key that is already set; with no key this
      // throws instead of storing the raw value.
      if (privateKey == null)
      {
        throw new JSAFE_InvalidKeyException (
          "Parameters for the key have not been set.");
      }
      checkKeyDataLength (1, keyData);
      
      key = KeyBuilder2.buildPrivateKey(ALGORITHM_NAME, keyData,
        ((ECPrivateKey) privateKey).getParams(), cryptoModule);
    }
    
    else if ("KeyToken".equals (format))
    {
      // With no module, only keyData[1] is stored in deviceToken and privateKey is left unchanged.
      if (cryptoModule == null)
      {
        // Without a module only the token is kept.
        deviceToken = keyData[1];
        return;
      }
      else
      {
        key = ((com.rsa.crypto.ncm.key.e) (cryptoModule instanceof ObservedCryptoModule
                ? ((ObservedCryptoModule) cryptoModule).getDelegate () : cryptoModule).getKeyBuilder ()).g(keyData[1]);
      }
    }
    else
    {
      throw new JSAFE_UnimplementedException (
        MessageUtils.concat("Unsupported format: ", format));
    }
    // Only the PrivateValue and KeyToken branches reach this line.
    this.privateKey = key;
  }
  
  /**
   * Creates a Serializable representation of this key, by returning a
   * {@link JSAFE_SerializedPrivateKey}. The BER encoding will be used to
   * serialize the key.
   * @return A serializable object representing this key.
   * @throws NotSerializableException
   *           if the BER encoding of the key is not supported.
   */

  Object writeReplace () throws NotSerializableException
  {
    // Serialization goes through the BER encoding, so the serialized form does not depend on this
    // class's fields.
    try
    {
      return new JSAFE_SerializedPrivateKey (getKeyData (FORMAT_PRIVATE_KEY_BER)[0]);
    }
    catch (JSAFE_UnimplementedException e)
    {
      throw new NotSerializableException (MessageUtils.newBuilder ("Cannot serialize key type ")
                                            .append (algorithm).toString ());
    }
  }

}
