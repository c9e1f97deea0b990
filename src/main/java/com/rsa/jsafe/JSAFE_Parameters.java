/*
 * Abstract base for algorithm domain-parameter objects, built either from a transformation name or
 * from BER-encoded bytes. Both static creation paths parse the device list, ask
 * CryptoModuleFactory for a module on each device in order, and return the first object that
 * ParametersFactory builds. A missing algorithm or a module error moves on to the next device,
 * while an invalid parameter encoding ends the search. Subclasses supply encoding, generation and
 * the get/set formats. The shared state is the decoded DomainParams, the CryptoModule the object
 * is bound to, and the SecureRandom used for generation; getDERAlgorithmID needs the domain
 * parameters to be set first.
 */
package com.rsa.jsafe;

import support.text.format.util.MessageUtils;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DSAParams;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.cryptoj.keys.AlgorithmNames;
import com.rsa.cryptoj.keys.IntCodec;
import com.rsa.cryptoj.keys.CryptoModuleFactory;
import com.rsa.cryptoj.keys.Device;
import com.rsa.cryptoj.keys.DomainParamsCodec;
import com.rsa.cryptoj.keys.FipsContextHolder;
import com.rsa.cryptoj.keys.ModuleException;
import com.rsa.cryptoj.keys.ObservedCryptoModule;
import com.rsa.cryptoj.keys.ParamStrings;
import com.rsa.cryptoj.keys.ParametersFactory;
import com.rsa.cryptoj.keys.SecurityContext;

import java.security.SecureRandom;
import java.util.Arrays;

@Deprecated
public abstract class JSAFE_Parameters extends JSAFE_Object {
  @Deprecated
  public static final byte FIELD_REPRESENTATION_ONB = 3;
  @Deprecated
  public static final byte FIELD_REPRESENTATION_PENTANOMIAL = 2;
  @Deprecated
  public static final byte FIELD_REPRESENTATION_PRIME = 4;
  @Deprecated
  public static final byte FIELD_REPRESENTATION_TRINOMIAL = 1;
  @Deprecated
  public static final byte VERSION_1 = 1;
  @Deprecated
  public static final byte VERSION_2 = 2;

  @Deprecated
  public static final byte VERSION_3 = 3;
  protected static final String notInitializedMessage = "Cannot reinitialize, object not initialized.";
  protected static final String notReadyMessage = "Object not initialized.";

  private static final int defaultFlag = 1;

  /**
   * Decodes against each device's module in turn, because the decode depends on that module. The
   * algorithm-identifier name and the domain parameters are both read from the same offset, and
   * the name is passed to the factory along with the decoded parameters.
   */
  private static JSAFE_Parameters createFromBER(byte[] paramArrayOfByte, int paramInt, String paramString, SecurityContext paramSecurityContext) throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException
  {
    Device[] arrayOfDevice = JSAFE_Object.parseDevices(paramString);
    for (Device paramd : arrayOfDevice) {
      try
      {
        ObservedCryptoModule localObservedCryptoModule = CryptoModuleFactory.getModule(paramSecurityContext, paramd);
        String str = DomainParamsCodec.readAlgorithmId(paramArrayOfByte, paramInt);
        DomainParams localDomainParams = DomainParamsCodec.decodeDomainParamsAuto(paramArrayOfByte, paramInt, localObservedCryptoModule);
        return ParametersFactory.createFromDomain(localDomainParams, localObservedCryptoModule, str);
      }
      catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
        // try the next device
      }
      catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException) {
        // A bad encoding is a fault of the bytes, not of the device, so the loop stops here
        // instead of trying the remaining devices.
        throw new JSAFE_InvalidParameterException(localInvalidAlgorithmParameterException);
      }
      catch (ModuleException localModuleException) {
        // try the next device
      }
    }
    // Reached when the device list is empty or when every device raised NoSuchAlgorithmException
    // or ModuleException.
    throw new JSAFE_UnimplementedException(MessageUtils.concat("JSAFE_Parameters object is not available on any of the devices. (", paramString, ")"));
  }

  /**
   * Accepts a transformation only if ParamStrings.splitOnSlash yields exactly one part. That part
   * is tried on each listed device in order, and the first object the factory builds is returned.
   */
  private static JSAFE_Parameters createFromTransformation(String transformation, String deviceList, SecurityContext ctx) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException
  {
    if (transformation != null) {
      String[] arrayOfString = ParamStrings.splitOnSlash(transformation);
      if (arrayOfString.length != 1) {
        throw new JSAFE_UnimplementedException("Invalid transformation");
      }
      Device[] arrayOfDevice = JSAFE_Object.parseDevices(deviceList);

      for (Device device : arrayOfDevice) {
        try {
          ObservedCryptoModule localObject1 = CryptoModuleFactory.getModule(ctx, device);
          String str3 = arrayOfString[0];
          // Both the name as given and the form returned by AlgorithmNames.passThrough reach the
          // factory.
          String str4 = AlgorithmNames.passThrough(str3);
          return ParametersFactory.createFromTransformation(str3, str4, localObject1);
        } catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
          continue;
        } catch (ModuleException localModuleException) {
          continue;
        }
      }
      // Also the outcome for an empty device list, since the loop then never runs.
      throw new JSAFE_UnimplementedException("A JSAFE_Parameters object of " + transformation + " is not available on any of the devices. (" + deviceList + ")");
    }
    else {
      throw new JSAFE_UnimplementedException("Transformation was null");
    }
  }

  @Deprecated
  public static JSAFE_Parameters getInstance(String paramString1, String paramString2) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException
  {
    // Runs the device search under the process-wide context from FipsContextHolder.
    return createFromTransformation(paramString1, paramString2, FipsContextHolder.getContext());
  }

  @Deprecated
  public static JSAFE_Parameters getInstance(String paramString1, String paramString2, FIPS140Context paramFIPS140Context) throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException
  {
    // Runs the same search under the given context's security context; a null context throws
    // NullPointerException here, before any device is tried.
    return createFromTransformation(paramString1, paramString2, paramFIPS140Context.getSecurityContext());
  }

  @Deprecated
  public static JSAFE_Parameters getInstance(byte[] paramArrayOfByte, int paramInt, String paramString) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException
  {
    return createFromBER(paramArrayOfByte, paramInt, paramString, FipsContextHolder.getContext());
  }

  @Deprecated
  public static JSAFE_Parameters getInstance(byte[] paramArrayOfByte, int paramInt, String paramString, FIPS140Context paramFIPS140Context)
    throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException
  {
    return createFromBER(paramArrayOfByte, paramInt, paramString, paramFIPS140Context.getSecurityContext());
  }

  @Deprecated
  public static int getNextBEROffset(byte[] paramArrayOfByte, int paramInt)
    throws JSAFE_UnimplementedException
  {
    try {
      // Delegates the scan to AlgorithmID.findNextOffset. An ASN parse failure is rethrown as
      // JSAFE_UnimplementedException, with a message built from the ASN exception.
      return AlgorithmID.findNextOffset(paramArrayOfByte, paramInt, 5);
    } catch (ASN_Exception localASN_Exception) {
      throw new JSAFE_UnimplementedException(MessageUtils.appendToString(localASN_Exception, MessageUtils.newBuilder("Could not read BER data.("), ")"));
    }
  }

  /**
   * Subclasses call this before indexing parameter arrays. A null array fails the same way as a
   * wrong count, for example expecting 1 element and getting 2.
   */
  protected void checkParameterDataLength(int paramInt, byte[][] paramArrayOfByte)
    throws JSAFE_InputException
  {
    if ((paramArrayOfByte == null) || (paramArrayOfByte.length != paramInt))
      throw new JSAFE_InputException(MessageUtils.concatInt("Invalid parameterData length, expected ", paramInt));
  }

  /**
   * Expects exactly one element that holds the BER encoding. The check uses indexOf, so any
   * identifier name that contains this object's algorithm name is accepted, not only an exact
   * match.
   */
  protected void loadParameterBER(byte[][] paramArrayOfByte)
    throws JSAFE_InputException
  {
    checkParameterDataLength(1, paramArrayOfByte);
    try {
      String str = DomainParamsCodec.readAlgorithmId(paramArrayOfByte[0], 0);
      if (str.indexOf(getAlgorithm()) == -1) {
        throw new JSAFE_InputException("Invalid " + getAlgorithm() + " parameters BER.");
      }
      // Decoded with this object's own module, and assigned only after the name check has passed,
      // so a rejected encoding leaves the earlier parameters in place.
      this.domainParams = DomainParamsCodec.decodeDomainParamsAuto(paramArrayOfByte[0], 0, this.cryptoModule);
    }
    catch (com.rsa.crypto.InvalidAlgorithmParameterException localInvalidAlgorithmParameterException) {
      throw new JSAFE_InputException(MessageUtils.newBuilder("Invalid ").append(getAlgorithm()).append(" parameters BER: ").append(localInvalidAlgorithmParameterException.getMessage()).toString());
    }
  }

  protected abstract byte[] encodeDefaultAlgorithmID()
    throws JSAFE_UnimplementedException;

  protected abstract String getDefaultDeviceName();

  /**
   * Wraps the random field on each call, so the adapter reflects whichever SecureRandom was stored
   * last.
   */
  protected com.rsa.crypto.SecureRandom createSecureRandom() {
    return SecureRandomAdapter.wrap(this.random);
  }

  private static final long serialVersionUID = 6175245135031513430L;
  protected DomainParams domainParams;
  /**
   * Fixed in the constructor; equals, hashCode and generateFIPSInit compare against it.
   */
  protected final String algorithm;
  protected CryptoModule cryptoModule;
  /**
   * Shared by reference with clones, not copied.
   */
  protected SecureRandom random;

  protected JSAFE_Parameters(CryptoModule paramCryptoModule, String paramString) {
    this.algorithm = paramString;
    this.cryptoModule = paramCryptoModule;
  }

  @Deprecated
  public void clearSensitiveData()
  {
    // Drops only the parameters. The algorithm, module and random stay, so getDERAlgorithmID
    // throws until parameters are set again.
    this.domainParams = null;
  }

  @Deprecated
  public Object clone() throws CloneNotSupportedException {
    // super.clone is shallow, so the clone first shares every field, the domainParams reference
    // included.
    JSAFE_Parameters localJSAFE_Parameters = (JSAFE_Parameters)super.clone();
    localJSAFE_Parameters.cryptoModule = this.cryptoModule;
    localJSAFE_Parameters.random = this.random;
    try {
      // Rebuilds the clone's parameters from this object's encoding through the subclass setter,
      // instead of relying on the shared reference.
      localJSAFE_Parameters.setParameterData(getParameterData());
    }
    catch (JSAFE_InputException localJSAFE_InputException)
    {
      // the clone keeps no parameter data if it cannot be copied
    }
    return localJSAFE_Parameters;
  }

  protected DomainParams getDomainParams() {
    return this.domainParams;
  }

  @Deprecated
  public boolean equals(Object paramObject) {
    // Objects must first match on algorithm name. If this object has no domain parameters, any
    // object with the same name counts as equal, whatever state it is in. Otherwise the two
    // parameter arrays are compared element by element, over the other object's length.
    if (!(paramObject instanceof JSAFE_Parameters)) return false;
    JSAFE_Parameters localJSAFE_Parameters = (JSAFE_Parameters)paramObject;
    if (!this.algorithm.equals(localJSAFE_Parameters.getAlgorithm()))
      return false;
    if (this.domainParams == null) return true;
    byte[][] arrayOfByte1 = getParameterData();
    byte[][] arrayOfByte2 = localJSAFE_Parameters.getParameterData();
    for (int i = 0; i < arrayOfByte2.length; i++)
      if (!Arrays.equals(arrayOfByte1[i], arrayOfByte2[i]))
        return false;
    return true;
  }

  @Deprecated
  public abstract void generate()
    throws JSAFE_InvalidUseException;

  @Deprecated
  public void generateFIPSInit(int[] paramArrayOfInt, SecureRandom paramSecureRandom)
    throws JSAFE_InvalidParameterException, JSAFE_InvalidUseException
  {
    // An exact, case-sensitive match on "DSA" is required before the call is handed to the
    // two-argument generateInit.
    if (!getAlgorithm().equals("DSA")) {
      throw new JSAFE_InvalidUseException("Use generateFIPSInit only with DSA parameters.");
    }
    generateInit(paramArrayOfInt, paramSecureRandom);
  }

  @Deprecated
  public abstract void generateInit(int[] paramArrayOfInt, SecureRandom paramSecureRandom)
    throws JSAFE_InvalidParameterException;

  @Deprecated
  public abstract void generateInit(int[] paramArrayOfInt, SecureRandom paramSecureRandom, JSAFE_Session[] paramArrayOfJSAFE_Session)
    throws JSAFE_InvalidParameterException;

  @Deprecated
  public abstract void generateReInit()
    throws JSAFE_InvalidUseException;

  @Deprecated
  public String getAlgorithm()
  {
    return this.algorithm;
  }

  @Deprecated
  public byte[] getDERAlgorithmID() throws JSAFE_UnimplementedException {
    // A null format selects the subclass's default encoding.
    return getDERAlgorithmID(null);
  }

  @Deprecated
  public byte[] getDERAlgorithmID(String paramString)
    throws JSAFE_UnimplementedException
  {
    // Checked before any encoding is attempted, for both the default and the named formats.
    if (this.domainParams == null) {
      throw new JSAFE_UnimplementedException("Parameter information not set.");
    }
    if (paramString == null) {
      return encodeDefaultAlgorithmID();
    }
    // For a named format, the first element of that format's parameter data is returned.
    return getParameterData(paramString)[0];
  }

  /**
   * Writes the counter into paramArrayOfInt[0], so the caller must pass an array with at least one
   * element. Returns null whenever the domain parameters are not DSAParams, which includes the
   * case where none are set.
   */
  @Deprecated
  public byte[][] getDSADomainParameterGenerationData(int[] paramArrayOfInt)
      throws JSAFE_InvalidUseException
  {
    byte[][] extendedData;
    if ((this.domainParams instanceof DSAParams))
    {
      try {
        extendedData = getParameterData("DSAParametersExtended");
        // the counter is stored at index 5
        if (extendedData.length < 6) {
          // With fewer than six elements, index 5 does not exist.
          throw new JSAFE_InvalidUseException("No extended data for DSA Parameters with counter");
        }
        paramArrayOfInt[0] = IntCodec.decodeInt(extendedData[5]);
      }
      catch (JSAFE_UnimplementedException localJSAFE_UnimplementedException)
      {
        // A subclass that does not support the extended format is reported with the same message
        // as short data.
        throw new JSAFE_InvalidUseException("No extended data for DSA Parameters with counter");
      }
      return extendedData;
    }
    return null;
  }

  @Deprecated
  public String getDevice()
  {
    return this.cryptoModule.getDeviceType();
  }

  @Deprecated
  public String[] getDeviceList() {
    // Always a one-element array holding the current device type.
    String[] arrayOfString = new String[1];
    Arrays.fill(arrayOfString, getDevice());
    return arrayOfString;
  }

  @Deprecated
  public abstract byte[][] getParameterData();

  @Deprecated
  public abstract byte[][] getParameterData(String paramString)
    throws JSAFE_UnimplementedException;

  @Deprecated
  public abstract String[] getSupportedGetFormats();

  @Deprecated
  public abstract String[] getSupportedSetFormats();

  @Deprecated
  public int hashCode() {
    // When no domain parameters are set, the hash falls back to the algorithm name, which equals
    // also compares.
    if (this.domainParams == null) return this.algorithm.hashCode();
    return this.domainParams.hashCode();
  }

  @Deprecated
  public abstract void setParameterData(String paramString, byte[][] paramArrayOfByte)
    throws JSAFE_InputException, JSAFE_UnimplementedException;

  @Deprecated
  public abstract void setParameterData(byte[][] paramArrayOfByte)
    throws JSAFE_InputException;
}
