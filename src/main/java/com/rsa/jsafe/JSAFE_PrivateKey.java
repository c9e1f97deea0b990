/*
 * Abstract base for private-key objects. Most creation paths bind the key to a crypto module right
 * away; on the PKCS11 device it can instead be created unbound and attached to a session later.
 * Name-based and BER creation both go through createKey. createKey treats a PKCS11 device list
 * specially; for other lists it walks the parsed devices and either asks each module for an empty
 * key of the algorithm or decodes BER bytes into a wrapped key. Key material is held in the
 * transient privateKey, plus an optional rawData copy flagged by hasRawData. initOnDevices
 * completes a deferred binding by calling createKey again with the stored algorithm, encoding,
 * device name and security context.
 */
package com.rsa.jsafe;

import support.text.format.util.MessageUtils;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.ncm.key.DeviceKey;
import com.rsa.cryptoj.keys.AlgorithmNames;
import com.rsa.cryptoj.keys.ByteUtil;
import com.rsa.cryptoj.keys.CryptoModuleFactory;
import com.rsa.cryptoj.keys.Device;
import com.rsa.cryptoj.keys.FipsContextHolder;
import com.rsa.cryptoj.keys.JsafeKeyFactory;
import com.rsa.cryptoj.keys.KeyBuilder2;
import com.rsa.cryptoj.keys.KeyCodec;
import com.rsa.cryptoj.keys.KeyIdCodec;
import com.rsa.cryptoj.keys.ModuleException;
import com.rsa.cryptoj.keys.ObservedCryptoModule;
import com.rsa.cryptoj.keys.SecurityContext;
import com.rsa.cryptoj.keys.SensitiveDataWiper;

import java.util.Arrays;
import java.util.zip.CRC32;

@Deprecated
public abstract class JSAFE_PrivateKey extends JSAFE_Object
  implements JSAFE_Key
{
  protected static final String unsupportedFormatMessage = "Unsupported format: ";
  /**
   * True only from setRawData until the next clearRawData. When both keys have it set, dataEquals
   * compares rawData alone.
   */
  protected boolean hasRawData;
  protected byte[] rawData;
  protected byte[] deviceToken;
  protected byte[] encodedData;
  protected String deviceName;
  /**
   * The security context kept for a deferred PKCS11 binding; it is transient, so it is not kept
   * across serialization.
   */
  private transient SecurityContext keyProvider;
  protected String algorithm;
  /**
   * Null for an unbound PKCS11 key until initOnDevices binds it. getDevice then falls back to
   * deviceName.
   */
  protected transient CryptoModule cryptoModule;

  /**
   * Builds the key on the session's module only, with no device search. A null transformation and
   * a null session are both reported as JSAFE_UnimplementedException.
   */
  private static JSAFE_PrivateKey createFromSession(String paramString, JSAFE_Session paramJSAFE_Session)
    throws JSAFE_UnimplementedException
  {
    JSAFE_PrivateKey localJSAFE_PrivateKey;
    try
    {
      if (paramString == null) {
        throw new JSAFE_UnimplementedException("Cannot instantiate: no transformation given.");
      }
      if (paramJSAFE_Session == null) throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + paramString);
      CryptoModule localCryptoModule = paramJSAFE_Session.getCryptoModule();
      localJSAFE_PrivateKey = JsafeKeyFactory.privateKeyForAlgorithm(paramString, localCryptoModule);
    }
    catch (com.rsa.crypto.NoSuchAlgorithmException localNoSuchAlgorithmException)
    {
      throw new JSAFE_UnimplementedException(MessageUtils.concat("Algorithm not supported on any devices: ", paramString));
    } catch (ModuleException localModuleException) {
      throw new JSAFE_UnimplementedException(MessageUtils.concat("Algorithm not supported on any devices: ", paramString));
    }
    return localJSAFE_PrivateKey;
  }

  /**
   * Shared factory behind every creation path. paramString1 is the algorithm (null when decoding
   * BER), paramArrayOfByte is the BER key or null, and paramString2 is the device list.
   * paramJSAFE_PrivateKey is an existing unbound key to finish when the call comes from
   * initOnDevices, otherwise null.
   */
  private static JSAFE_PrivateKey createKey(String paramString1, byte[] paramArrayOfByte, String paramString2, SecurityContext paramSecurityContext, JSAFE_Session[] paramArrayOfJSAFE_Session, JSAFE_PrivateKey paramJSAFE_PrivateKey)
    throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException
  {
    byte[] arrayOfByte1;
    if (paramArrayOfByte == null) {
      // Only the name-based path checks algorithm and device up front; the BER path has no
      // algorithm name at this point.
      JSAFE_Object.checkAlgorithmAndDevice(paramString1, paramString2);
    }
    try {
      // This branch is taken only when the whole device list equals the PKCS11 name, ignoring
      // case. A list that names PKCS11 alongside other devices reaches the loop below, which
      // rejects it.
      if (paramString2.equalsIgnoreCase(Device.PKCS11.toString())) {
        if (paramJSAFE_PrivateKey == null) {
          // Created with a null module; the stored algorithm, encoding and device name let a later
          // session attach one.
          paramJSAFE_PrivateKey = JsafeKeyFactory.privateKeyForAlgorithm(paramString1, null);
          paramJSAFE_PrivateKey.keyProvider = paramSecurityContext;
          paramJSAFE_PrivateKey.algorithm = paramString1;
          paramJSAFE_PrivateKey.encodedData = paramArrayOfByte;
          paramJSAFE_PrivateKey.deviceName = Device.PKCS11.toString();
        }

        // Without sessions the key is returned unbound, and initOnDevices finishes it later.
        if (paramArrayOfJSAFE_Session == null) {
          return paramJSAFE_PrivateKey;
        }
        // Exactly one session is accepted; an empty array or a longer one fails.
        if (paramArrayOfJSAFE_Session.length != 1) {
          throw new JSAFE_UnimplementedException(
            MessageUtils.concat("Algorithm not supported on any devices: ", paramString1));
        }
        paramJSAFE_PrivateKey.cryptoModule = paramArrayOfJSAFE_Session[0].getCryptoModule();
        arrayOfByte1 = paramJSAFE_PrivateKey.deviceToken;

        if (arrayOfByte1 != null) {
          try {
            // A stored device token is reloaded through the KeyToken format, as a two-element
            // array whose first element is empty.
            paramJSAFE_PrivateKey.setKeyData("KeyToken", new byte[][] { new byte[0], arrayOfByte1 });
          }
          catch (JSAFE_InvalidKeyException localJSAFE_InvalidKeyException1)
          {
            throw new JSAFE_InvalidParameterException(localJSAFE_InvalidKeyException1);
          }
        }
        return paramJSAFE_PrivateKey;
      }
    }
    catch (com.rsa.crypto.NoSuchAlgorithmException localNoSuchAlgorithmException)
    {
      // fall back to the listed devices
    } catch (ModuleException localModuleException) {
      // fall back to the listed devices
    }
    // Reached for device lists other than PKCS11, and also after the PKCS11 branch fails with
    // NoSuchAlgorithmException or ModuleException.
    Device[] arrayOfDevice = JSAFE_Object.parseDevices(paramString2);
    String str = AlgorithmNames.passThrough(paramString1);

    for (Device localDevice : arrayOfDevice)
    {
      // PKCS11 cannot be served by this loop, so meeting it aborts the whole search instead of
      // skipping to the next device.
      if (localDevice.equals(Device.PKCS11))
        throw new JSAFE_UnimplementedException(MessageUtils.concat("Algorithm not supported on any devices: ", paramString1));
      try
      {
        ObservedCryptoModule localObject2 = CryptoModuleFactory.getModule(paramSecurityContext, localDevice);
        if (paramArrayOfByte == null) {
          // The name-based path returns an empty key of the algorithm on this device's module.
          return JsafeKeyFactory.privateKeyForAlgorithm(str, localObject2);
        }
        // Decodes from offset 0 because createFromBER has already cut the array at the caller's
        // offset.
        PrivateKey localPrivateKey = KeyCodec.decodePrivateKey(paramArrayOfByte, 0, localObject2);
        return JsafeKeyFactory.wrapPrivateKey(localPrivateKey, localObject2);
      }
      catch (com.rsa.crypto.NoSuchAlgorithmException localNoSuchAlgorithmException1)
      {
        // try the next device
      }
      catch (ModuleException localModuleException1)
      {
        // try the next device
      }
      catch (CryptoException localCryptoException)
      {
        // try the next device
      }

    }

    // Reached when no device could build or decode the key.
    throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: ");
  }

  /**
   * For a positive offset, the offset is validated and the tail is copied so that decoding can
   * start at 0. For example, 100 bytes at offset 10 give a 90-byte copy. An offset of 0 uses the
   * caller's array unchanged.
   */
  private static JSAFE_PrivateKey createFromBER(byte[] paramArrayOfByte, int paramInt, String paramString, SecurityContext paramSecurityContext)
    throws JSAFE_UnimplementedException
  {
    if (paramInt > 0) {
      JSAFE_Object.validateOffset(paramArrayOfByte, paramInt);
      paramArrayOfByte = ByteUtil.copyRange(paramArrayOfByte, paramInt, paramArrayOfByte.length - paramInt);
    }
    try
    {
      return createKey(null, paramArrayOfByte, paramString, paramSecurityContext, null, null);
    }
    catch (JSAFE_InvalidParameterException localJSAFE_InvalidParameterException) {
      // On this path an invalid-parameter failure is reported as unimplemented, matching the
      // method's declared exception.
      throw new JSAFE_UnimplementedException(localJSAFE_InvalidParameterException);
    }
  }

  @Deprecated
  public static JSAFE_PrivateKey getInstance(String paramString, JSAFE_Session paramJSAFE_Session) throws JSAFE_UnimplementedException
  {
    return createFromSession(paramString, paramJSAFE_Session);
  }

  @Deprecated
  public static JSAFE_PrivateKey getInstance(String paramString1, String paramString2) throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException
  {
    // Runs the device search under the process-wide context from FipsContextHolder.
    return createKey(paramString1, null, paramString2, FipsContextHolder.getContext(), null, null);
  }

  @Deprecated
  public static JSAFE_PrivateKey getInstance(String paramString1, String paramString2, FIPS140Context paramFIPS140Context) throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException
  {
    return createKey(paramString1, null, paramString2, paramFIPS140Context.getSecurityContext(), null, null);
  }

  @Deprecated
  public static JSAFE_PrivateKey getInstance(byte[] paramArrayOfByte, int paramInt, String paramString) throws JSAFE_UnimplementedException
  {
    return createFromBER(paramArrayOfByte, paramInt, paramString, FipsContextHolder.getContext());
  }

  @Deprecated
  public static JSAFE_PrivateKey getInstance(byte[] paramArrayOfByte, int paramInt, String paramString, FIPS140Context paramFIPS140Context) throws JSAFE_UnimplementedException
  {
    return createFromBER(paramArrayOfByte, paramInt, paramString, paramFIPS140Context.getSecurityContext());
  }

  @Deprecated
  public static int getNextBEROffset(byte[] paramArrayOfByte, int paramInt)
    throws JSAFE_UnimplementedException
  {
    int i = 0;
    try {
      // Returns the number of bytes consumed from paramInt. Adding paramInt gives an absolute
      // offset, so a 120-byte key at offset 30 yields 150.
      i = KeyCodec.decodeKeyBerWithOf(paramArrayOfByte, paramInt, null, null, null, null);
    }
    catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException) {
      throw new JSAFE_UnimplementedException("Could not read BER data.");
    }
    return paramInt + i;
  }

  /**
   * Returns KeyIdCodec's form of the key for the given module if it produces one, otherwise a
   * clone of the held key. Returns null when no key is loaded.
   */
  PrivateKey getPrivateKey(CryptoModule paramCryptoModule) {
    if (this.privateKey == null) {
      return null;
    }
    Object localObject = KeyIdCodec.toModuleKey(this.privateKey, paramCryptoModule);
    if (localObject == null) {
      localObject = this.privateKey.clone();
    }

    return (PrivateKey)localObject;
  }

  /**
   * Lowers the flag first, so dataEquals stops comparing rawData even though the field is not set
   * to null here.
   */
  protected void clearRawData()
  {
    this.hasRawData = false;
    SensitiveDataWiper.clear(this.rawData);
  }

  protected abstract boolean hasDeviceKey();

  /**
   * Subclasses call this before indexing key arrays. A null array fails the same way as a wrong
   * count.
   */
  protected void checkKeyDataLength(int paramInt, byte[][] paramArrayOfByte)
    throws JSAFE_InvalidKeyException
  {
    if ((paramArrayOfByte == null) || (paramArrayOfByte.length != paramInt))
      throw new JSAFE_InvalidKeyException(MessageUtils.concatInt("Invalid key data length, expected ", paramInt));
  }

  /**
   * Stores the caller's array itself, not a copy; getRawData hands out clones.
   */
  protected void setRawData(byte[] paramArrayOfByte)
  {
    this.hasRawData = true;
    this.rawData = paramArrayOfByte;
  }

  /**
   * Does nothing once a module is bound. Otherwise it reruns createKey with this object as the key
   * to finish, and maps factory failures to JSAFE_InvalidKeyException.
   */
  void initOnDevices(JSAFE_Session[] paramArrayOfJSAFE_Session)
    throws JSAFE_InvalidKeyException
  {
    if (this.cryptoModule == null)
      try {
        createKey(this.algorithm, this.encodedData, this.deviceName, this.keyProvider, paramArrayOfJSAFE_Session, this);
      }
      catch (JSAFE_UnimplementedException localJSAFE_UnimplementedException) {
        throw new JSAFE_InvalidKeyException(localJSAFE_UnimplementedException);
      } catch (JSAFE_InvalidParameterException localJSAFE_InvalidParameterException) {
        throw new JSAFE_InvalidKeyException(localJSAFE_InvalidParameterException);
      }
  }

  /**
   * Raw data is cleared first. The old key is kept in a local and wiped only after the new one is
   * built, so a build failure leaves the previous key in place.
   */
  protected void loadKeyData(byte[][] paramArrayOfByte)
    throws JSAFE_InvalidKeyException
  {
    try
    {
      clearRawData();
      PrivateKey localPrivateKey = this.privateKey;
      this.privateKey = KeyBuilder2.buildPrivateKey(getAlgorithm(), paramArrayOfByte, this.cryptoModule);
      SensitiveDataWiper.clearSensitive(localPrivateKey);
    } catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException) {
      throw new JSAFE_InvalidKeyException(MessageUtils.newBuilder("Couldn't create key with given data:").append(
        localInvalidAlgorithmParameterException.getMessage()).toString());
    }
  }

  /**
   * Expects exactly one BER element. The decoded key's algorithm must equal this object's
   * algorithm exactly; on a mismatch the previous key stays, but raw data has already been
   * cleared.
   */
  protected void loadKeyBER(byte[][] paramArrayOfByte)
    throws JSAFE_InvalidKeyException
  {
    try {
      checkKeyDataLength(1, paramArrayOfByte);
      clearRawData();
      PrivateKey localPrivateKey = KeyCodec.decodePrivateKey(paramArrayOfByte[0], 0, this.cryptoModule);

      String alg = localPrivateKey.getAlg();
      if (!alg.equals(getAlgorithm())) {
        throw new JSAFE_InvalidKeyException("Invalid " + getAlgorithm() + " key BER.");
      }
      this.privateKey = localPrivateKey;
    } catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException) {
      throw new JSAFE_InvalidKeyException(localInvalidAlgorithmParameterException.getMessage());
    }
  }

  protected byte[] getRawData()
  {
    // Returns a copy, so callers cannot change the stored bytes.
    return this.rawData.clone();
  }

  protected byte[] padToLength(byte[] paramArrayOfByte, int paramInt)
  {
    // left-pad with zeros to the requested length and wipe the shorter copy
    if (paramArrayOfByte.length < paramInt) {
      byte[] arrayOfByte = new byte[paramInt];
      // For example, 3 bytes padded to length 5 become two zero bytes followed by the original
      // three. Input already at or above the length comes back unchanged and is not truncated.
      System.arraycopy(paramArrayOfByte, 0, arrayOfByte, paramInt - paramArrayOfByte.length, paramArrayOfByte.length);
      SensitiveDataWiper.clear(paramArrayOfByte);
      paramArrayOfByte = arrayOfByte;
    }
    return paramArrayOfByte;
  }

  /**
   * Transient, so a deserialized object holds no key until key data is loaded again.
   */
  protected transient PrivateKey privateKey;

  private static final int defaultFlag = 1;

  @Deprecated
  public void clearSensitiveData()
  {
    clearRawData();
    SensitiveDataWiper.clearSensitive(this.privateKey);
    // Dropping the reference after wiping means getPrivateKey returns null from then on.
    this.privateKey = null;
  }

  @Deprecated
  public Object clone() throws CloneNotSupportedException
  {
    // super.clone is shallow, so the key and the raw bytes are replaced with copies; deviceToken
    // and encodedData stay shared with the original.
    JSAFE_PrivateKey localJSAFE_PrivateKey = (JSAFE_PrivateKey)super.clone();
    localJSAFE_PrivateKey.privateKey = ((PrivateKey)ByteUtil.cloneObject(this.privateKey));
    localJSAFE_PrivateKey.rawData = ByteUtil.copyBytes(this.rawData);
    return localJSAFE_PrivateKey;
  }

  protected PrivateKey getJavaPrivateKey() {
    return this.privateKey;
  }

  @Deprecated
  public boolean dataEquals(Object paramObject)
  {
    if (!(paramObject instanceof JSAFE_PrivateKey)) return false;
    JSAFE_PrivateKey localJSAFE_PrivateKey = (JSAFE_PrivateKey)paramObject;
    if (!localJSAFE_PrivateKey.getAlgorithm().equals(getAlgorithm()))
      return false;
    byte[][] arrayOfByte1;
    // When both keys hold raw data, only those bytes decide the result. Otherwise the getKeyData
    // arrays must have the same count and equal elements.
    if ((this.hasRawData) && (localJSAFE_PrivateKey.hasRawData))
      return Arrays.equals(this.rawData, localJSAFE_PrivateKey.rawData);
    byte[][] arrayOfByte2 = getKeyData();
    arrayOfByte1 = localJSAFE_PrivateKey.getKeyData();
    if (arrayOfByte2.length != arrayOfByte1.length) return false;
    for (int i = 0; i < arrayOfByte2.length; i++)
      if (!Arrays.equals(arrayOfByte1[i], arrayOfByte2[i]))
        return false;
    return true;
  }

  @Deprecated
  public void delete() {
    // Only PKCS11 keys are removed from the device, with the held key cast to DeviceKey; on any
    // other device type the call does nothing.
    if (this.cryptoModule.getDeviceType().equalsIgnoreCase(Device.PKCS11.toString()))
    {
      DeviceKey localDeviceKey = (DeviceKey)this.privateKey;
      try {
        localDeviceKey.deleteKeyFromDevice();
      } catch (CryptoException localCryptoException) {
        // Device failures surface as an unchecked SecurityException, because the method declares
        // no checked exceptions.
        throw new SecurityException(localCryptoException);
      }
    }
  }

  protected abstract byte[] getKeyEncoding();

  protected abstract DomainParams getDomainParams();

  @Deprecated
  public boolean equals(Object paramObject)
  {
    return dataEquals(paramObject);
  }

  @Deprecated
  public String getAlgorithm()
  {
    return this.algorithm;
  }

  @Deprecated
  public String getDevice() {
    // An unbound PKCS11 key has no module yet, so the stored device name is reported instead.
    if (this.cryptoModule != null) {
      return this.cryptoModule.getDeviceType();
    }
    return this.deviceName;
  }

  @Deprecated
  public String[] getDeviceList() {
    String[] arrayOfString = new String[1];
    Arrays.fill(arrayOfString, getDevice());
    return arrayOfString;
  }

  @Deprecated
  public abstract byte[][] getKeyData();

  @Deprecated
  public abstract byte[][] getKeyData(String paramString)
    throws JSAFE_UnimplementedException;

  @Deprecated
  public String getKeyWrappingFormat(boolean paramBoolean)
  {
    // The boolean does not affect the result. The format name is the algorithm followed by
    // PrivateKeyBER, the same name hashCode reads.
    return getAlgorithm() + "PrivateKeyBER";
  }

  @Deprecated
  public abstract int getMaximumKeyLength();

  @Deprecated
  public abstract int getMinimumKeyLength();

  @Deprecated
  public abstract String[] getSupportedGetFormats();

  @Deprecated
  public abstract String[] getSupportedSetFormats();

  @Deprecated
  public int hashCode()
  {
    int i = -1;
    try {
      CRC32 localCRC32 = new CRC32();
      // Hashes the first element of the algorithm's PrivateKeyBER encoding with CRC32 and narrows
      // the value to int. If that format is unsupported, the hash stays -1.
      localCRC32.update(getKeyData(this.algorithm + "PrivateKeyBER")[0]);
      i = (int)localCRC32.getValue();
    } catch (JSAFE_UnimplementedException localJSAFE_UnimplementedException) {
      // no BER encoding available, keep the default hash
    }
    return i;
  }

  @Deprecated
  public abstract void setKeyData(String paramString, byte[][] paramArrayOfByte)
    throws JSAFE_InvalidKeyException, JSAFE_UnimplementedException;

  @Deprecated
  public abstract void setKeyData(byte[][] paramArrayOfByte)
    throws JSAFE_InvalidKeyException;

  private static final long serialVersionUID = -2153277594499427586L;
  /**
   * The module may be null, as it is for the PKCS11 path in createKey, which later attaches one
   * from a session.
   */
  protected JSAFE_PrivateKey(CryptoModule paramCryptoModule, String paramString)
  {
    this.cryptoModule = paramCryptoModule;
    this.algorithm = paramString;
  }
}
