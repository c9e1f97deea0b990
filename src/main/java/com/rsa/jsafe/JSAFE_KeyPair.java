/*
 * Wraps a KeyPairGenerator taken from a CryptoModule and exposes the generated pair as JSAFE key
 * objects. getInstance resolves a module for the requested device; for PKCS11 without sessions,
 * the generator is left unset and is bound later from the sessions given to generateInit.
 * generateInit or generateStrongInit configures the generator and sets state to 2, which generate
 * requires. generate then builds the pair, clears any previous keys and wraps the new ones. Key
 * attributes stored beforehand reach the native generator only when the device string is PKCS11.
 */
package com.rsa.jsafe;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.KeyPairGenerator;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.ncm.key.NativeAttributeObject;
import com.rsa.crypto.ncm.key.NativeKeyPairGenerator;
import com.rsa.cryptoj.keys.Device;
import com.rsa.cryptoj.keys.FipsContextHolder;
import com.rsa.cryptoj.keys.FipsModuleLoader;
import com.rsa.cryptoj.keys.ModuleException;
import com.rsa.cryptoj.keys.PolicyOperations;
import com.rsa.cryptoj.keys.CryptoModuleFactory;
import com.rsa.cryptoj.keys.SecurityContext;
import com.rsa.cryptoj.keys.RandomHelper;
import com.rsa.cryptoj.keys.ByteUtil;
import com.rsa.cryptoj.keys.SensitiveDataWiper;
import com.rsa.cryptoj.keys.JsafeKeyFactory;
import com.rsa.cryptoj.keys.RSAPrivateKeyImpl;
import com.rsa.cryptoj.keys.KeyTypeInfo;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

@Deprecated
public final class JSAFE_KeyPair
  extends JSAFE_Object
{
  /**
   * Values for state: 1 before initialization and 2 once generate may run; the methods compare
   * against the literals rather than these names.
   */
  private static final int STATE_EMPTY = 1;
  private static final int STATE_READY = 2;
  /**
   * Matches the exponent generateStrongInit falls back to when only a key size is given.
   */
  private static final int DEFAULT_PUBLIC_EXPONENT = 65537;
  private static final int ALG_FLAG_ONE = 1;
  private static final long serialVersionUID = 6828563333589412570L;
  /**
   * Values stored under keyType in the RSA input parameters. generateInit picks NORMAL in FIPS 140
   * mode and ALT otherwise, while generateStrongInit always starts from NORMAL. A three-prime
   * request switches either method to MULTIPRIME.
   */
  private static final Integer KEY_TYPE_NORMAL = Integer.valueOf(0);
  private static final Integer KEY_TYPE_ALT = Integer.valueOf(1);
  
  private static final Integer KEY_TYPE_MULTIPRIME = Integer.valueOf(2);
  private String algorithm;
  private KeyPairGenerator generator;
  private CryptoModule module;
  protected int state;
  /**
   * device and context are set only by the deferred constructor, so that resolve can be rerun from
   * generateInit once sessions exist.
   */
  private String device;
  private SecurityContext context;
  private SecureRandom random;
  /**
   * RSA input parameters built by the init methods; generateKeyPair reuses them or creates empty
   * ones.
   */
  private AlgInputParams params;
  private JSAFE_PrivateKey privateKey;
  private JSAFE_PublicKey publicKey;
  /**
   * Merged and pushed to the native generator by generate when the device is PKCS11.
   */
  private JSAFE_KeyAttributes privateKeyAttributes;
  private JSAFE_KeyAttributes publicKeyAttributes;
  
  /**
   * Deferred constructor: there is no generator or module yet, and state keeps its default of 0.
   */
  private JSAFE_KeyPair(String algorithm, String device, SecurityContext context)
  {
    this.algorithm = algorithm;
    this.device = device;
    this.context = context;
  }
  
  private JSAFE_KeyPair(String algorithm, KeyPairGenerator generator, CryptoModule module)
  {
    this.algorithm = algorithm;
    this.generator = generator;
    this.module = module;
    this.state = 1;
  }
  
  static JSAFE_KeyPair create(CryptoModule module, String algorithm)
  {
    KeyPairGenerator generator = module.newKeyPairGenerator(algorithm);
    return new JSAFE_KeyPair(algorithm, generator, module);
  }
  
  /**
   * For PKCS11, creates or reuses kp and, given exactly one session, binds that session's module
   * and generator. Null sessions return kp unbound, and any other count fails. A
   * NoSuchAlgorithmException or ModuleException in that branch falls through to the device loop,
   * where a PKCS11 entry throws. Otherwise each Device from parseDevices is tried in order, and
   * the first module that builds a generator wins.
   */
  private static JSAFE_KeyPair resolve(String algorithm, String device, SecurityContext context, JSAFE_Session[] sessions, JSAFE_KeyPair kp)
    throws JSAFE_UnimplementedException
  {
    checkAlgorithmAndDevice(algorithm, device);
    try
    {
      if (device.equalsIgnoreCase("PKCS11")) {
        if (kp == null) {
          kp = new JSAFE_KeyPair(algorithm, device, context);
        }
        if (sessions == null) {
          return kp;
        }
        if (sessions.length != 1) {
          throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + algorithm);
        }
        CryptoModule module = sessions[0].getCryptoModule();
        // Fields are written onto kp, which may be the instance calling generateInit, so that
        // object becomes usable in place.
        kp.generator = module.newKeyPairGenerator(algorithm);
        kp.module = module;
        kp.algorithm = algorithm;
        
        return kp;
      }
    }
    catch (NoSuchAlgorithmException nsae) {}catch (ModuleException larger) {}
    Device[] type = parseDevices(device);
    
    for (int i = 0; i < type.length; i++) {
      Device deviceInstance = type[i];
      if (deviceInstance.equals(Device.PKCS11)) {
        throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + algorithm);
      }
      try
      {
        CryptoModule module = CryptoModuleFactory.getModule(context, deviceInstance);
        
        return create(module, algorithm);
      }
      catch (NoSuchAlgorithmException nsae) {}catch (ModuleException larger) {}
    }
    throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + algorithm);
  }
  
  @Deprecated
  public static JSAFE_KeyPair getInstance(String algorithm, JSAFE_Session session)
    throws JSAFE_UnimplementedException
  {
    // The single session is wrapped in a one-element array, so resolve binds the generator at
    // once.
    return resolve(algorithm, Device.PKCS11.toString(), FipsContextHolder.getContext(), new JSAFE_Session[] { session }, null);
  }
  
  @Deprecated
  public static JSAFE_KeyPair getInstance(String algorithm, String device)
    throws JSAFE_UnimplementedException
  {
    return resolve(algorithm, device, FipsContextHolder.getContext(), null, null);
  }
  
  @Deprecated
  public static JSAFE_KeyPair getInstance(String algorithm, String device, FIPS140Context context)
    throws JSAFE_UnimplementedException
  {
    return resolve(algorithm, device, context.getSecurityContext(), null, null);
  }
  
  @Override
  @Deprecated
  public void clearSensitiveData()
  {
    // Wipes generator state and both keys, drops the key references and returns state to 1, so an
    // init method must run again before generate.
    SensitiveDataWiper.clearSensitive(this.generator);
    
    this.params = null;
    if (this.privateKey != null) {
      this.privateKey.clearSensitiveData();
    }
    if (this.publicKey != null) {
      this.publicKey.clearSensitiveData();
    }
    this.privateKey = null;
    this.publicKey = null;
    this.state = 1;
  }
  
  @Override
  @Deprecated
  public Object clone()
    throws CloneNotSupportedException
  {
    // Clones the generator and any keys so the copy can generate or be cleared on its own; module
    // is shared by reference.
    JSAFE_KeyPair copy = (JSAFE_KeyPair)super.clone();
    copy.generator = ((KeyPairGenerator)this.generator.clone());
    copy.publicKey = (this.publicKey == null ? null : (JSAFE_PublicKey)this.publicKey.clone());
    copy.privateKey = (this.privateKey == null ? null : (JSAFE_PrivateKey)this.privateKey.clone());
    copy.state = this.state;
    copy.module = this.module;
    copy.algorithm = this.algorithm;
    return copy;
  }
  
  @Deprecated
  public void generate()
    throws JSAFE_InvalidUseException
  {
    if (this.state != 2) {
      throw new JSAFE_InvalidUseException("Cannot generate keypair, object not initialized.");
    }
    // device is null for instances made through create, so only deferred PKCS11 instances apply
    // attributes.
    if ((this.device != null) && (this.device.equalsIgnoreCase(Device.PKCS11.toString()))) {
      applyAttributes();
    }
    RandomHelper.check(this.random);
    KeyPair keyPair = this.generator.generate();
    // Old keys are wiped only after generation has succeeded, just before their references are
    // replaced.
    if (this.privateKey != null) {
      this.privateKey.clearSensitiveData();
    }
    if (this.publicKey != null) {
      this.publicKey.clearSensitiveData();
    }
    this.privateKey = JsafeKeyFactory.wrapPrivateKey(keyPair.getPrivate(), this.module);
    this.publicKey = JsafeKeyFactory.wrapPublicKey(keyPair.getPublic(), this.module);
  }
  
  @Deprecated
  public void generateInit(JSAFE_Parameters params, int[] keyPairGenParams, java.security.SecureRandom random)
    throws JSAFE_InvalidParameterException
  {
    generateInit(params, keyPairGenParams, random, null);
  }
  
  /**
   * For RSA, keyPairGenParams is {bits}, {bits, pubExp} or {bits, primes, pubExp}, and params must
   * be null. Other algorithms require params and take domain parameters from it. If no generator
   * exists yet, resolve is rerun on this instance with the given sessions.
   */
  public void generateInit(JSAFE_Parameters params, int[] keyPairGenParams, java.security.SecureRandom random, JSAFE_Session[] sessionObjects)
    throws JSAFE_InvalidParameterException
  {
    if (this.algorithm.equals("RSA"))
    {
      if ((keyPairGenParams == null) || (keyPairGenParams.length < 1) || (keyPairGenParams.length > 3)) {
        throw new JSAFE_InvalidParameterException("Expected 1,2 or 3 keyPairGenParameters");
      }
      if (params != null) {
        throw new JSAFE_InvalidParameterException("Parameters can not be specified for RSA Key Pairs");
      }
    }
    else if (params == null)
    {
      throw new JSAFE_InvalidParameterException("Parameters required for " + 
        getAlgorithm() + " Key pairs.");
    }
    // A null random keeps any previously wrapped one.
    if (random != null) {
      this.random = SecureRandomAdapter.wrap(random);
    }
    if (this.generator == null) {
      try
      {
        resolve(this.algorithm, this.device, this.context, sessionObjects, this);
      }
      catch (JSAFE_UnimplementedException jsafe_ue)
      {
        throw new JSAFE_InvalidParameterException(jsafe_ue);
      }
      if (this.generator == null) {
        throw new JSAFE_InvalidParameterException("Sessions required to initialize " + this.algorithm + " key pair on device: " + this.device);
      }
    }
    AlgorithmParams algParams;
    if (!this.algorithm.equals("RSA"))
    {
      algParams = params.getDomainParams();
    }
    else
    {
      this.params = this.module.newAlgInputParams();
      // Example: {2048, 3, 65537} sets keyBits 2048, pubExp 65537 and keyType MULTIPRIME. A middle
      // value of 2 keeps the mode-dependent type, and any other value is rejected. With one
      // element, no pubExp is set here.
      this.params.set("keyBits", keyPairGenParams[0]);
      this.params.set("keyType", FipsModuleLoader.isFips140Mode() ? KEY_TYPE_NORMAL : KEY_TYPE_ALT);
      if (keyPairGenParams.length == 2)
      {
        this.params.set("pubExp", ByteUtil.intToBytes(keyPairGenParams[1]));
      }
      else if (keyPairGenParams.length == 3)
      {
        this.params.set("pubExp", ByteUtil.intToBytes(keyPairGenParams[2]));
        if (keyPairGenParams[1] == 3) {
          this.params.set("keyType", KEY_TYPE_MULTIPRIME);
        } else if (keyPairGenParams[1] != 2) {
          throw new JSAFE_InvalidParameterException("Invalid number of primes.");
        }
      }
      algParams = this.params;
    }
    try
    {
      this.generator.initialize(algParams, this.random);
    }
    catch (InvalidAlgorithmParameterException iape)
    {
      throw new JSAFE_InvalidParameterException(iape);
    }
    this.state = 2;
  }
  
  @Deprecated
  public byte[][] generateKeyPair(byte[] S0_P, byte[] S0_Q1, byte[] S0_Q2, byte[] S0_stride, byte[] S1_P, byte[] S1_Q1)
    throws JSAFE_InvalidUseException
  {
    // Reuses params from an earlier init or starts empty ones, then adds the six start values as
    // startVals, reinitializes and generates. The result is read from the private key cast to
    // RSAPrivateKeyImpl.
    if (this.params == null) {
      this.params = this.module.newAlgInputParams();
    }
    this.params.set("startVals", new byte[][] { S0_P, S0_Q1, S0_Q2, S0_stride, S1_P, S1_Q1 });
    try
    {
      this.generator.initialize(this.params, this.random);
      // generate still checks state, so an init method or setKeys must already have set it to 2.
      generate();
      return ((RSAPrivateKeyImpl)this.privateKey).getExtKeyData();
    }
    catch (InvalidAlgorithmParameterException iape)
    {
      throw new JSAFE_InvalidUseException(iape);
    }
  }
  
  @Deprecated
  public void generateReInit()
    throws JSAFE_InvalidUseException
  {
    // Only verifies state 2; nothing is reset or reconfigured here.
    if (this.state != 2) {
      throw new JSAFE_InvalidUseException("Could not reInit, object not initialized.");
    }
  }
  
  @Deprecated
  public void generateStrongInit(JSAFE_Parameters params, int[] keyPairGenParams, java.security.SecureRandom random)
    throws JSAFE_InvalidParameterException
  {
    // Unlike generateInit, this requires RSA, always starts from KEY_TYPE_NORMAL, and defaults
    // pubExp to 65537 for a single parameter. It also runs the params through
    // PolicyOperations.applyParams before initializing. It uses the existing module and generator
    // with no resolve step.
    if (!this.algorithm.equals("RSA")) {
      throw new JSAFE_InvalidParameterException("generateStrongInit only available for RSA key pairs.");
    }
    if ((keyPairGenParams == null) || (keyPairGenParams.length < 1) || (keyPairGenParams.length > 3)) {
      throw new JSAFE_InvalidParameterException("Expected 1, 2 or 3 keyPairGenParameters");
    }
    if (params != null) {
      throw new JSAFE_InvalidParameterException("Parameters can not be specified for RSA Key Pairs");
    }
    if (random != null) {
      this.random = SecureRandomAdapter.wrap(random);
    }
    this.params = this.module.newAlgInputParams();
    this.params.set("keyBits", keyPairGenParams[0]);
    this.params.set("keyType", KEY_TYPE_NORMAL);
    if (keyPairGenParams.length == 1)
    {
      this.params.set("pubExp", ByteUtil.intToBytes(65537));
    }
    else if (keyPairGenParams.length == 2)
    {
      this.params.set("pubExp", ByteUtil.intToBytes(keyPairGenParams[1]));
    }
    else if (keyPairGenParams.length == 3)
    {
      this.params.set("pubExp", ByteUtil.intToBytes(keyPairGenParams[2]));
      if (keyPairGenParams[1] == 3) {
        this.params.set("keyType", KEY_TYPE_MULTIPRIME);
      } else if (keyPairGenParams[1] != 2) {
        throw new JSAFE_InvalidParameterException("Invalid number of primes.");
      }
    }
    try
    {
      // The policy call can raise the java.security form of the parameter exception, which is
      // wrapped the same way as the module's own.
      PolicyOperations.applyParams(1, this.module, this.params);
      this.generator.initialize(this.params, this.random);
    }
    catch (InvalidAlgorithmParameterException iape)
    {
      throw new JSAFE_InvalidParameterException(iape);
    }
    catch (java.security.InvalidAlgorithmParameterException iape)
    {
      throw new JSAFE_InvalidParameterException(iape);
    }
    this.state = 2;
  }
  
  @Deprecated
  public String getAlgorithm()
  {
    return this.algorithm;
  }
  
  @Deprecated
  public String getDevice()
  {
    // Reports the bound module's device type, or the requested device string while no module is
    // bound.
    return this.module == null ? this.device : this.module.getDeviceType();
  }
  
  @Deprecated
  public String[] getDeviceList()
  {
    // Always holds exactly one entry.
    String[] deviceList = new String[1];
    Arrays.fill(deviceList, getDevice());
    return deviceList;
  }
  
  @Deprecated
  public JSAFE_PrivateKey getPrivateKey()
  {
    try
    {
      // Hands out a clone so callers cannot alter the held key; a clone failure yields null.
      return (JSAFE_PrivateKey)this.privateKey.clone();
    }
    catch (CloneNotSupportedException cnse) {}
    return null;
  }
  
  @Deprecated
  public JSAFE_PublicKey getPublicKey()
  {
    try
    {
      return (JSAFE_PublicKey)this.publicKey.clone();
    }
    catch (CloneNotSupportedException cnse) {}
    return null;
  }
  
  @Deprecated
  public void setKeys(JSAFE_PublicKey publicKey, JSAFE_PrivateKey privateKey)
    throws JSAFE_InvalidKeyException
  {
    // Each new key must match the algorithm of the key it replaces, and a side with no current key
    // accepts any algorithm. On a CloneNotSupportedException the exception is swallowed and state
    // is not set to 2.
    if (((this.publicKey == null) || (this.publicKey.getAlgorithm().equals(publicKey.getAlgorithm()))) && (
      (this.privateKey == null) || (this.privateKey.getAlgorithm().equals(privateKey.getAlgorithm()))))
    {
      try
      {
        this.publicKey = ((JSAFE_PublicKey)publicKey.clone());
        this.privateKey = ((JSAFE_PrivateKey)privateKey.clone());
        this.state = 2;
      }
      catch (CloneNotSupportedException cnse) {}
    }
    else
    {
      throw new JSAFE_InvalidKeyException("Public/Private key does not match algorithm");
    }
  }
  
  @Deprecated
  public void setPrivateKeyAttributes(JSAFE_KeyAttributes privAttr)
  {
    this.privateKeyAttributes = privAttr;
  }
  
  @Deprecated
  public void setPublicKeyAttributes(JSAFE_KeyAttributes publicAttr)
  {
    this.publicKeyAttributes = publicAttr;
  }
  
  // Passes the merged private/public key attributes on to the native generator.
  private void applyAttributes()
  {
    List keyAttr = JSAFE_KeyAttributes.mergeAttributeList(this.privateKeyAttributes, this.publicKeyAttributes);
    if (keyAttr != null)
    {
      // The PKCS11 module's generator must be a NativeKeyPairGenerator; the id and flag pairs are
      // set in list order.
      NativeAttributeObject gen = (NativeKeyPairGenerator)this.generator;
      for (Iterator it = keyAttr.iterator(); it.hasNext();)
      {
        KeyTypeInfo attr = (KeyTypeInfo)it.next();
        gen.setAttribute(attr.getValue(), attr.isFlag());
      }
    }
  }
}
