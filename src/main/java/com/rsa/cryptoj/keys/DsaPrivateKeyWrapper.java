package com.rsa.cryptoj.keys;

import support.text.format.util.MessageUtils;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_SerializedPrivateKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.io.NotSerializableException;

/**
 * JSAFE_PrivateKey implementation for DSA.
 */
public final class DsaPrivateKeyWrapper extends JSAFE_PrivateKey
{
  static final String FORMAT_PRIVATE_KEY = "DSAPrivateKey";
  static final String FORMAT_PRIVATE_KEY_EXTENDED = "DSAPrivateKeyExtended";
  static final String FORMAT_PRIVATE_VALUE = "DSAPrivateValue";

  static final String FORMAT_PRIVATE_KEY_BER = "DSAPrivateKeyBER";
  static final String FORMAT_PRIVATE_KEY_X957_BER = "DSAPrivateKeyX957BER";


  private static final long serialVersionUID = -6428083257609552147L;


  DsaPrivateKeyWrapper (CryptoModule cryptoModule,
                        PrivateKey rsapriv)
  {
    super (cryptoModule, rsapriv.getAlg ());
    this.privateKey = rsapriv;
  }

  DsaPrivateKeyWrapper (CryptoModule cryptoModule,
                        String alg)
  {
    super (cryptoModule, alg);
  }


  /**
   * Returns an empty outer array when no key is held, so callers can tell "nothing to encode"
   * apart from a failure without catching an exception.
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
      return new byte[][]{getRawData()};
    }
    else
    {
      baKeyValue = KeyCodec.encodeDsaPrivateKey (encoding,
                                                 (DSAPrivateKey) privateKey);
    }

    // Only the default (null) encoding is handed to setRawData(); the caller gets a clone, so changing the
    // returned array cannot alter the bytes that setRawData() received.
    if(encoding == null)
    {
      setRawData(baKeyValue);
      baKeyValue = (byte[]) baKeyValue.clone();
    }

    return new byte[][]{baKeyValue};
  }


  /**
   * Whether the key carries domain parameters.
   */
  @Override
  protected boolean hasDeviceKey ()
  {
    return privateKey != null && ((DSAPrivateKey) privateKey).getParams() != null;
  }


  /**
   * Returns the private value, padded to the byte length of Q when known.
   */
  @Override
  protected byte[] getKeyEncoding ()
  {
    byte[] encoded = ((DSAPrivateKey) privateKey).getX().toOctetString ();
    int qwidth;

    // Without domain parameters or Q there is no width to pad to, so the octet string of X is
    // returned at its natural length.
    if ( ((DSAPrivateKey) privateKey).getParams() == null ||
         ((DSAPrivateKey) privateKey).getParams().getQ() == null )
    {
      return encoded;
    }

    // Rounds the bit length of Q up to whole bytes, e.g. a 160-bit Q gives (160 + 7) / 8 = 20
    // bytes, and a 161-bit Q gives 21.
    qwidth = (((DSAPrivateKey) privateKey).getParams().getQ ().getBitLength () + 7) / 8;
    return padToLength (encoded, qwidth);

  }



  @Override
  protected DomainParams getDomainParams ()
  {
    return ((DSAPrivateKey) privateKey).getParams ();
  }

  /**
   * Returns this key's domain parameters and key data.
   */
  public byte[][] getKeyData ()
  {

    // The plain DSAPrivateKey format needs domain parameters, so a key that has only a private
    // value yields an empty result.
    if ( privateKey == null || ! hasDeviceKey())
    {
      return new byte[0][];
    }
    else
    {
      byte[][] domainParams = DomainParamsFactory.encode ("DSA",
                                                       ((DSAPrivateKey) privateKey).getParams ());
      byte[][] keyData = {getKeyEncoding()};
      // The result is the encoded domain parameters first, with the private value as the last
      // element.
      return ByteUtil.concat (domainParams, keyData);
    }
  }


  public byte[][] getKeyData (String format)
  throws JSAFE_UnimplementedException
  {
    if (FORMAT_PRIVATE_KEY.equals (format))
    {
      return getKeyData ();
    }

    else if (FORMAT_PRIVATE_KEY_BER.equals (format))
    {
      return encodeKey (null);
    }

    else if (FORMAT_PRIVATE_KEY_X957_BER.equals (format))
    {
      return encodeKey ("DSAX957");
    }

    else if (FORMAT_PRIVATE_VALUE.equals (format))
    {
      if (privateKey == null)
      {
        return new byte [0][];
      }
      else
      {
        byte [][] baResult = {getKeyEncoding()};
        return baResult;
      }
    }

    else if (FORMAT_PRIVATE_KEY_EXTENDED.equals (format))
    {
      if (privateKey == null || ! hasDeviceKey())
      {
        return new byte[0][];
      }
      else
      {
        byte[][] keyData = {getKeyEncoding()};
        byte[][] domainParams = DomainParamsFactory.encode ("DSAParametersExtended",
                                                       ((DSAPrivateKey) privateKey).getParams ());
        return ByteUtil.concat (domainParams, keyData);
      }
    }

    else if ("KeyToken".equals (format))
    {
      com.rsa.crypto.ncm.key.j token;

      // Only a key of type com.rsa.crypto.ncm.key.f can report a token; any other key raises an
      // exception here.
      if (! (privateKey instanceof com.rsa.crypto.ncm.key.f))
      {
        throw new JSAFE_UnimplementedException ("KeyToken is only supported " +
                                                "for PKCS11 keys.");
      }

      token = (com.rsa.crypto.ncm.key.f) privateKey;

      // Two elements are returned, manufacturer ID first and key ID second; setKeyData reads the
      // key ID back from index 1.
      return new byte[][] {
              ByteUtil.toBytes(token.getManufacturerID()),
              ByteUtil.toBytes(token.getKeyID()) };
    }

    else
    {
      throw new JSAFE_UnimplementedException ("Unsupported format: ");
    }
  }



  public int getMaximumKeyLength ()
  {
    return 4096;
  }



  public int getMinimumKeyLength ()
  {
    return 512;
  }



  public String[] getSupportedGetFormats ()
  {
    if (privateKey == null)
    {
      return new String [0];
    }

    // Without parameters, only the formats that do not encode p, q and g are offered.
    if (! hasDeviceKey())
    {
      return new String []
      {
        FORMAT_PRIVATE_VALUE,
        FORMAT_PRIVATE_KEY_BER,
        FORMAT_PRIVATE_KEY_X957_BER,
      };
    }
    else
    {
      return new String []
      {
        FORMAT_PRIVATE_KEY,
        FORMAT_PRIVATE_KEY_EXTENDED,
        FORMAT_PRIVATE_VALUE,
        FORMAT_PRIVATE_KEY_BER,
        FORMAT_PRIVATE_KEY_X957_BER,
      };
    }
  }



  public String[] getSupportedSetFormats ()
  {
    return new String []
    {
      FORMAT_PRIVATE_KEY,
      FORMAT_PRIVATE_KEY_EXTENDED,
      FORMAT_PRIVATE_VALUE,
      FORMAT_PRIVATE_KEY_BER,
      FORMAT_PRIVATE_KEY_X957_BER,
    };
  }



  /**
   * checkKeyDataLength(4, ...) runs first with the expected component count, before loadKeyData() is given the data.
   */
  public void setKeyData (byte[][] deviceKeyData) throws JSAFE_InvalidKeyException
  {
    checkKeyDataLength (4, deviceKeyData);
    loadKeyData(deviceKeyData);
  }



  public void setKeyData (String format, byte[][] keyData)
  throws JSAFE_InvalidKeyException,
         JSAFE_UnimplementedException
  {
    PrivateKey key;
    // clearRawData() runs first, before any format is matched, so it is called even when the format is
    // rejected further down.
    clearRawData();
    if (FORMAT_PRIVATE_KEY.equals (format))
    {
      setKeyData(keyData);
      return;
    }
    else if (FORMAT_PRIVATE_KEY_BER.equals (format) ||
             FORMAT_PRIVATE_KEY_X957_BER.equals (format))
    {
      loadKeyBER(keyData);
      return;
    }
    else if (FORMAT_PRIVATE_VALUE.equals (format))
    {
      // A bare private value is one component; it can be combined with parameters only if the
      // current key already holds them.
      checkKeyDataLength (1, keyData);

      // With no parameters to build against, the raw value goes to loadKeyData(keyData) and privateKey is left as
      // it is.
      if (! hasDeviceKey())
      {
        loadKeyData(keyData);
        return;
      }

      key = KeyBuilder2.buildPrivateKey("DSA",
                          keyData,
                          ((DSAPrivateKey) privateKey).getParams(),
                          cryptoModule);
    }
    else if (FORMAT_PRIVATE_KEY_EXTENDED.equals (format))
    {
      checkKeyDataLength (7, keyData);
      loadKeyData(keyData);
      return;
    }
    else if ("KeyToken".equals(format))
    {
      // With no module to build a key, keyData[1] is stored in deviceToken and privateKey is left unchanged.
      if (cryptoModule == null)
      {
        // Without a module only the token is kept.
        deviceToken = keyData[1];
        return;
      }
      else
      {
        // When the module is an ObservedCryptoModule, its delegate supplies the key builder.
        key = ((com.rsa.crypto.ncm.key.e) (cryptoModule instanceof ObservedCryptoModule
                ? ((ObservedCryptoModule) cryptoModule).getDelegate () : cryptoModule).getKeyBuilder ()).e(keyData[1]);
      }
    }
    else
    {
      throw new JSAFE_UnimplementedException (
        MessageUtils.concat("Unsupported format: ", format));
    }
    // Only the PrivateValue and KeyToken branches reach this line; every other branch returns or
    // throws first.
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
