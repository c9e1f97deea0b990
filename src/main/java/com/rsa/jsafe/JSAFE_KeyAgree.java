/*
 * Wraps a device module's native key agreement in a phase-checked Diffie-Hellman or elliptic curve
 * Diffie-Hellman API. The factory methods try each listed device in order and keep the first
 * module that can build the agreement, either by name or from an encoded algorithm identifier that
 * also carries domain parameters. A keyAgreeInit overload then stores some mix of domain
 * parameters, own private key, peer public key and random source, and sets the phase to
 * initialized. From there, keyAgreePhase1 or generateMyPublicValue makes an own key pair and
 * keyAgreePhase2 or generateSharedSecret finishes with the peer's value; generateSharedSecret with
 * a peer key finishes in one step. The phase field enforces this call order, domainParams is
 * shared by key building, encoding and output sizing, and keyAgreeReInit returns a used object to
 * the initialized phase.
 */
package com.rsa.jsafe;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DHPublicKey;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.KeyPairGenerator;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.cryptoj.keys.ModuleException;
import com.rsa.cryptoj.keys.DomainParamsCodec;
import com.rsa.cryptoj.keys.Device;
import com.rsa.cryptoj.keys.FipsContextHolder;
import com.rsa.cryptoj.keys.SecurityContext;
import com.rsa.cryptoj.keys.CryptoModuleFactory;
import com.rsa.cryptoj.keys.ParamEquality;
import com.rsa.cryptoj.keys.ByteUtil;
import com.rsa.cryptoj.keys.SensitiveDataWiper;
import com.rsa.cryptoj.keys.AlgorithmNames;
import com.rsa.cryptoj.keys.KeyAgreeAlgorithmId;
import com.rsa.cryptoj.keys.JsafeKeyFactory;
import com.rsa.cryptoj.keys.ParametersFactory;
import support.text.format.util.MessageUtils;

import java.util.Arrays;

/**
 * Supports key agreement using the Diffie-Hellman (DH) or Elliptic Curve Diffie-Hellman (ECDH) protocols.
 * <p/>
 * {@link #getSharedParameters} returns the domain parameters that are used for elliptic curve or
 * Diffie-Hellman key agreement.
 */
@Deprecated
public final class JSAFE_KeyAgree extends JSAFE_Object {
  /**
   * State of an object that has not been initialized.
   */
  protected final static int STATE_NEW = 0;

  /**
   * State after a successful initialization.
   */
  protected final static int STATE_INITIALIZED = 1;

  /**
   * State after this party's public value has been generated.
   */
  protected final static int STATE_PHASE1_DONE = 2;

  /**
   * State after the shared secret has been generated.
   */
  protected final static int STATE_COMPLETE = 3;

  /**
   * Shared messages for the call-order and missing-input checks in the public methods below.
   */
  private final static String ERR_CALL_ORDER = "Improper method call order.";
  private final static String ERR_NO_RANDOM = "Random number generator not set.";
  private final static String ERR_NO_PARAMS = "Parameters have not been set.";

  /**
   * Checks compare against this alias of STATE_INITIALIZED; phase starts at zero, STATE_NEW, until
   * an init overload succeeds.
   */
  private static final int STATE_READY = STATE_INITIALIZED;
  private static final long serialVersionUID = -8376703800168183266L;
  private static final String ERR_NO_PRIVATE_VALUE = "Private value is null.";
  // The following fields are used to maintain object state.
  private int phase;

  // The following fields represent various runtime values of this object.
  private PrivateKey privateKey;
  /**
   * Own public key from generateKeyPair, returned by keyAgreePhase1 and generateMyPublicValue.
   */
  private PublicKey publicKey;
  /**
   * Other party's key, set by some init overloads or by keyAgreePhase2 and passed to doPhase by
   * generateSharedSecret(); null means generateSharedSecret() refuses to run.
   */
  private PublicKey peerPublicKey;
  /**
   * Wrapped caller random, used for key pair generation; clone gives the copy a new instance
   * rather than sharing this one.
   */
  private SecureRandom random;
  /**
   * Module of the device picked by the factory; every key is built through its key builder so that
   * keys and keyAgreement come from the same module.
   */
  private final CryptoModule cryptoModule;
  private KeyAgreement keyAgreement;

  /**
   * Taken from the native agreement; an "EC" prefix selects the elliptic curve branch in every
   * helper.
   */
  private final String algorithm;
  /**
   * Holds ECParams or PQGParams to match the algorithm; null until the encoded-identifier factory
   * or an init step sets it, and reset to null by clearSensitiveData.
   */
  private DomainParams domainParams;

  /**
   * Reads the algorithm name from the agreement, so agreement must be non-null.
   */
  private JSAFE_KeyAgree(CryptoModule cos, KeyAgreement agreement) {
    cryptoModule = cos;
    keyAgreement = agreement;
    algorithm = keyAgreement.getAlg();
  }

  /**
   * Used by the encoded-identifier factory so the decoded parameters are ready before any init
   * overload runs.
   */
  private JSAFE_KeyAgree(CryptoModule cos, KeyAgreement agreement, DomainParams domainParams) {
    this(cos, agreement);
    this.domainParams = domainParams;
  }

  /**
   * Re-creates a private key from its raw scalar under the given parameters, D for EC or X for DH;
   * the casts assume value and params match the algorithm and fail with ClassCastException
   * otherwise.
   */
  private PrivateKey buildPrivateKey(DomainParams params, PrivateKey value) {
    PrivateKey retValue;
    if (isEcAlgorithm()) {
      retValue = cryptoModule.getKeyBuilder().newECPrivateKey(((ECPrivateKey)value).getD().toOctetString(),
                                                              (ECParams)params);
    } else {
      retValue = cryptoModule.getKeyBuilder().newDHPrivateKey(((DHPrivateKey)value).getX().toOctetString(),
                                                              (PQGParams)params);
    }
    return retValue;
  }

  /**
   * Rebuilds a peer key in this module from its raw parts: the point's X and Y coordinates for EC,
   * or the Y value as an octet string for DH.
   */
  private PublicKey buildPublicKey(DomainParams params, PublicKey publicKey) {
    if (isEcAlgorithm()) {
      KeyBuilder    kb = cryptoModule.getKeyBuilder();
      ECPublicKey   pub = (ECPublicKey) publicKey;
      return kb.newECPublicKey(pub.getPublicPoint().getX(), pub.getPublicPoint().getY(), (ECParams) params);
    } else {
      return cryptoModule.getKeyBuilder().newDHPublicKey(((DHPublicKey)publicKey).getY().toOctetString(),
                                                         (PQGParams) params);
    }
  }

  private PublicKey buildPublicKeyFromBytes(DomainParams params, byte[] inBuf, int offset, int len) {
    PublicKey retValue;
    if (isEcAlgorithm()) {
      // The encoded point in the slice is split into coordinates; index 0 is passed as x and index
      // 1 as y, matching buildPublicKey.
      byte[][] coords = ByteUtil.decodePoint(inBuf, offset, len);
      retValue = cryptoModule.getKeyBuilder().newECPublicKey(coords[0], coords[1], (ECParams)params);
    }
    else {
      // A DH peer value is exactly len bytes starting at offset, copied out so the caller's buffer
      // is not kept.
      byte[] yVal = new byte[len];
      System.arraycopy(inBuf,offset,yVal,0,len);
      retValue = cryptoModule.getKeyBuilder().newDHPublicKey(yVal, (PQGParams)params);
    }
    return retValue;
  }

  /**
   * Tries each parsed device in list order and returns on the first module that creates the
   * agreement; only NoSuchAlgorithmException and ModuleException move on to the next device, and
   * any other failure ends the search at once.
   */
  private static JSAFE_KeyAgree createAgreement(String algorithm, String device, SecurityContext securityContext) {
    try {
      // A null name or device list is reported as unimplemented, with both values in the message.
      if (algorithm == null || device == null) {
        throw new JSAFE_UnimplementedException("A JSAFE_KeyAgree object of " + algorithm + " is not available on any of "
                                               + "the devices. (" + device + ")");
      }
      Device[] devices = JSAFE_Object.parseDevices(device);
      // The name is normalized once, before the loop, so each device is asked for the same form.
      final String normalAlg = AlgorithmNames.normalizeDhName(algorithm);
      for (Device jsafeDevice : devices) {
        try {
          CryptoModule cryptoModule = CryptoModuleFactory.getModule(securityContext, jsafeDevice);
          KeyAgreement keyAgreement = cryptoModule.newKeyAgreement(normalAlg);
          return new JSAFE_KeyAgree(cryptoModule, keyAgreement);
        }
        catch (NoSuchAlgorithmException ex) {
          // Not supported, try next device
        }
        catch (ModuleException e) {
          // any module failure/unsupported algorithm, try next device
        }
      }
      // Reached when every device was skipped, including when the parsed list is empty.
      throw new JSAFE_UnimplementedException("Algorithm not supported on any devices");
    }
    catch (Throwable thrown) {
      // Everything thrown in the try, including the checked JSAFE_UnimplementedException, leaves
      // unchanged through sneakyThrow, so this method declares no checked exceptions.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Same device loop as createAgreement, but the algorithm and its domain parameters come from the
   * encoding at offset, and the decode is repeated with each device's module.
   */
  private static JSAFE_KeyAgree createAgreementFromEncoded(byte[] data, int offset, String device,
                                                           SecurityContext securityContext)
          throws JSAFE_UnimplementedException {
    Device[] devices = JSAFE_Object.parseDevices(device);
    for (Device jsafeDevice : devices) {
      try {
        CryptoModule cryptoModule = CryptoModuleFactory.getModule(securityContext, jsafeDevice);
        // Decoding takes the module, so it stays inside the loop; a decode failure of either
        // caught type skips to the next device.
        KeyAgreeAlgorithmId algId = KeyAgreeAlgorithmId.fromBer(data, offset, cryptoModule);
        KeyAgreement keyAgreement = cryptoModule.newKeyAgreement(algId.getName());
        return new JSAFE_KeyAgree(cryptoModule, keyAgreement, algId.getDomainParams());
      }
      catch (NoSuchAlgorithmException ex) {
        // Not supported, try next device
      }
      catch (ModuleException e) {
        // any module failure/unsupported algorithm, try next device
      }
    }
    throw new JSAFE_UnimplementedException("Algorithm not supported on any devices");
  }

  /**
   * Binds the native agreement to the current privateKey, so it must run after each change of that
   * key; a rejected key becomes JSAFE_InvalidUseException carrying the native message.
   */
  private void initNativeAgreement() throws JSAFE_InvalidUseException {
    try {
      keyAgreement.init(privateKey);
    }
    catch (InvalidKeyException ex) {
      throw new JSAFE_InvalidUseException(MessageUtils.builder("Could not initialize ").append(ex.getMessage()).toString());
    }
  }

  /**
   * Wipes the previous own key pair, then generates a fresh EC or DH pair on params with the
   * stored random; the generator is wiped in the finally block whether or not generation succeeds.
   */
  private void generateKeyPair(DomainParams params, SecureRandom random) throws JSAFE_InvalidUseException {
    if (params == null) {
      throw new JSAFE_InvalidUseException("Params should not be null.");
    }
    SensitiveDataWiper.clearSensitive(this.privateKey);
    SensitiveDataWiper.clearSensitive(this.publicKey);
    String kpg = isEcAlgorithm() ? "EC" : "DH";
    KeyPairGenerator nkpg = null;
    try {
      nkpg = cryptoModule.newKeyPairGenerator(kpg);
      nkpg.initialize(params, random);
      KeyPair  genPair = nkpg.generate();
      privateKey = genPair.getPrivate();
      publicKey = genPair.getPublic();
    }
    catch (CryptoException ex) {
      throw new JSAFE_InvalidUseException(ex);
    }
    finally {
      SensitiveDataWiper.clearSensitive(nkpg);
    }
  }

  /**
   * EC keys must share the curve of params and take their parameters from the stored key. For DH,
   * matching or absent params keep the key as given with its own PQG; differing params rebuild X
   * under the params PQG, leaving domainParams as it was.
   */
  private void setPrivateKey(JSAFE_Parameters params, JSAFE_PrivateKey privateKey) throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
    if (this.privateKey != null) {
      this.privateKey.clearSensitiveData();
    }
    if (isEcAlgorithm()) {
      // For EC, a key whose curve differs from params is rejected here before anything is
      // replaced.
      if (!ParamEquality.sameCurveParams((ECParams)params.getDomainParams(), (ECParams)privateKey.getDomainParams())) {
        throw new JSAFE_InvalidKeyException("System parameters and key parameters don't match.");
      }
      this.privateKey = privateKey.getPrivateKey(cryptoModule);
      this.domainParams = ((ECPrivateKey)this.privateKey).getParams();
    }
    else {
      // DH needs parameters from somewhere: either params carry them or the key holds a device
      // key.
      if ( (params.getDomainParams() == null) && (!privateKey.hasDeviceKey())) {
        throw new JSAFE_InvalidUseException("Neither parameters nor key contain domain parameters.");
      }
      PQGParams paramPQG = (PQGParams)params.getDomainParams();
      PQGParams keyPQG = (PQGParams)privateKey.getDomainParams();
      if ( (paramPQG == null) || (ParamEquality.samePqgParams(paramPQG, keyPQG))) {
        this.privateKey = privateKey.getPrivateKey(cryptoModule);
        this.domainParams = keyPQG;
      }
      else {
        this.privateKey = buildPrivateKey(paramPQG, privateKey.getJavaPrivateKey());
      }
    }
  }
  
  /**
   * Mirrors setPrivateKey for the peer key: EC needs matching curves, while DH keeps the key when
   * params are absent or equal and otherwise rebuilds its Y value under the params PQG.
   */
  private void setPublicKey(JSAFE_Parameters params, JSAFE_PublicKey publicKey) throws JSAFE_InvalidKeyException {
    if (peerPublicKey != null) {
      peerPublicKey.clearSensitiveData();
    }
    if (isEcAlgorithm()) {
      if (!ParamEquality.sameCurveParams((ECParams)params.getDomainParams(), (ECParams)publicKey.getDomainParams())) {
        throw new JSAFE_InvalidKeyException("System parameters and key parameters don't match.");
      }
      peerPublicKey = publicKey.toPublicKey(cryptoModule);
      domainParams = ((ECPublicKey)peerPublicKey).getParams();
    }
    else {
      // DH with no parameters in params is accepted only when the key reports itself compatible.
      if ( (params.getDomainParams() == null) && (!publicKey.isCompatible())) {
        throw new JSAFE_InvalidKeyException("Neither parameters nor key contain domain parameters.");
      }
      PQGParams paramPQG = (PQGParams)params.getDomainParams();
      PQGParams keyPQG = (PQGParams)publicKey.getDomainParams();
      DHPublicKey dhPublicKey = (DHPublicKey)publicKey.getPublicKey();
      // This first DH peer key is built from paramPQG, or from keyPQG when paramPQG is null.
      // Both branches below then replace it, so this value is never used afterwards.
      peerPublicKey = cryptoModule.getKeyBuilder().newDHPublicKey(dhPublicKey.getY().toOctetString(),
                                                       (paramPQG == null) ? keyPQG : paramPQG);
      // Absent or equal params keep the key's own conversion; differing params put its Y value
      // onto paramPQG.
      if ( (paramPQG == null) || (ParamEquality.samePqgParams(paramPQG, keyPQG))) {
        peerPublicKey = publicKey.toPublicKey(cryptoModule);
      }
      else {
        peerPublicKey = cryptoModule.getKeyBuilder().newDHPublicKey(dhPublicKey.getY().toOctetString(),
                                                       paramPQG);
      }
    }
  }

  /**
   * Accepts when this algorithm's name contains algToCheck, with DH and X942DH allowed as a
   * special pair; for example "ECDH" with "EC" passes, while "DH" with "ECDH" throws.
   */
  private void checkAlgorithmParameters(String algToCheck) throws JSAFE_InvalidParameterException {
    if ("DH".equals(algorithm) && "X942DH".equals(algToCheck)) {
      return;
    }
    if (algorithm.indexOf(algToCheck) == -1) {
      throw new JSAFE_InvalidParameterException(MessageUtils.builder("Invalid ").append(algorithm).append(" parameters.")
                                                .append(algToCheck).toString());
    }
  }

  /**
   * True for names such as "ECDH", false for "DH".
   */
  private boolean isEcAlgorithm() {
    return algorithm.startsWith("EC");
  }

  /**
   * Returns a key agreement object for the given algorithm from the first of the given devices that supports it.
   *
   * @param algorithm the name of the key agreement algorithm
   * @param device   the list of devices to search
   * @return key agreement object instance of the given <code>algorithm</code>
   */
  @Deprecated
  public static JSAFE_KeyAgree getInstance(String algorithm, String device) {
    // Uses the context held by FipsContextHolder; the overload below takes it from the caller
    // instead.
    SecurityContext securityContext = FipsContextHolder.getContext();
    return createAgreement(algorithm, device, securityContext);
  }
  @Deprecated
  public static JSAFE_KeyAgree getInstance(String algorithm, String device, FIPS140Context ctx) {
    // The context comes from ctx, so a null ctx fails here with NullPointerException.
    SecurityContext securityContext = ctx.getSecurityContext();
    return createAgreement(algorithm, device, securityContext);
  }

  /**
   * Returns a key agreement object for the encoded algorithm identifier at the given offset, set up with the domain
   * parameters that it contains.
   *
   * @param der a byte array containing an encoded algorithm identifier
   * @param offset the offset of the algorithm identifier in <code>der</code>
   * @param devices the list of devices to search
   *
   * @return key agreement object instance
   *
   * @exception JSAFE_UnimplementedException If the algorithm is not supported.
   */
  @Deprecated
  public static JSAFE_KeyAgree getInstance(byte[] der, int offset, String devices) throws JSAFE_UnimplementedException {
    SecurityContext securityContext = FipsContextHolder.getContext();
    return createAgreementFromEncoded(der, offset, devices, securityContext);
  }

  @Deprecated
  public static JSAFE_KeyAgree getInstance(byte[] der, int offset, String device, FIPS140Context ctx)
                                                      throws JSAFE_UnimplementedException {
    SecurityContext securityContext = ctx.getSecurityContext();
    return createAgreementFromEncoded(der, offset, device, securityContext);
  }

  /**
   * Returns the next BER offset in the given data, starting from the given offset.
   *
   * @param data the byte array containing BER encodings
   * @param offset the starting offset
   * @return the next BER offset
   * @throws JSAFE_UnimplementedException if the encoding at the given offset is not supported
   */
  @Deprecated
  public static int getNextBEROffset(byte[] data, int offset) throws JSAFE_UnimplementedException {
    // Parsing is done entirely by KeyAgreeAlgorithmId.
    return KeyAgreeAlgorithmId.findNextOffset(data, offset);
  }

  @Override
  @Deprecated
  public void clearSensitiveData() {
    // Wipes the agreement and all three keys and forgets the parameters; phase and random are left
    // unchanged.
    domainParams = null;
    SensitiveDataWiper.clearSensitive(keyAgreement);
    SensitiveDataWiper.clearSensitive(privateKey);
    SensitiveDataWiper.clearSensitive(publicKey);
    SensitiveDataWiper.clearSensitive(peerPublicKey);
  }

  @Override
  @Deprecated
  public Object clone() throws CloneNotSupportedException {
    // super.clone copies fields shallowly, so the native agreement and keys are replaced with
    // copies below; domainParams and the final fields stay shared with the original.
    JSAFE_KeyAgree duplicate = (JSAFE_KeyAgree) super.clone();
    duplicate.keyAgreement = (KeyAgreement)keyAgreement.clone();
    duplicate.privateKey = (PrivateKey) ByteUtil.copy(privateKey);
    duplicate.publicKey = (PublicKey) ByteUtil.copy(publicKey);
    duplicate.peerPublicKey = (PublicKey) ByteUtil.copy(peerPublicKey);
    duplicate.domainParams = domainParams;
    // A null random stays null; otherwise the copy gets a new instance from the original random.
    duplicate.random = random == null ? null : random.newInstance();
    return duplicate;
  }

  @Deprecated
  public JSAFE_PublicKey generateMyPublicValue() throws JSAFE_InvalidUseException {
      // Same steps as keyAgreePhase1, but the own public value comes back as a wrapped key instead
      // of raw bytes.
      if (phase != STATE_READY) {
        throw new JSAFE_InvalidUseException(ERR_CALL_ORDER);
      }
      generateKeyPair(domainParams, random);
      // Re-binds the native agreement to the newly generated private key, which replaces any key
      // bound earlier.
      initNativeAgreement();
      phase = STATE_PHASE1_DONE;
      return JsafeKeyFactory.wrapPublicKey(publicKey, cryptoModule);
  }

  @Deprecated
  public int generateSharedSecret(JSAFE_PublicKey publicKey, byte[] outBuf, int offset)
                                          throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
      // Only allowed straight after init; the secret is copied to outBuf at offset, and
      // System.arraycopy throws IndexOutOfBoundsException if the room is short.
      if (phase != STATE_READY) {
        throw new JSAFE_InvalidUseException(ERR_CALL_ORDER);
      }
      byte[] secret = generateSharedSecret(publicKey);
      System.arraycopy(secret, 0, outBuf, offset, secret.length);
      return secret.length;
  }

  @Deprecated
  public int generateSharedSecret(byte[] outBuf, int offset) throws JSAFE_InvalidUseException {
      // With the state values 2 and 3, this range admits only STATE_PHASE1_DONE.
      if (phase < STATE_PHASE1_DONE || phase >= STATE_COMPLETE) {
        throw new JSAFE_InvalidUseException(ERR_CALL_ORDER);
      }
      byte[] secret = generateSharedSecret();
      System.arraycopy(secret, 0, outBuf, offset, secret.length);
      return secret.length;
  }

  @Deprecated
  public byte[] generateSharedSecret() throws JSAFE_InvalidUseException {
      // Accepts the initialized and phase-one states, but only with a peer key already set by an
      // init overload or keyAgreePhase2.
      if (phase < STATE_READY) {
        throw new JSAFE_InvalidUseException("KeyAgreement has not been initialized.");
      }
      if (phase >= STATE_COMPLETE) {
        throw new JSAFE_InvalidUseException(ERR_CALL_ORDER);
      }
      if (peerPublicKey == null) {
        throw new JSAFE_InvalidUseException("Public key of target must be given.");
      }
      // One final doPhase with the stored peer key, then the phase is marked complete before the
      // secret is read.
      keyAgreement.doPhase(peerPublicKey, true);
      phase = STATE_COMPLETE;
      return keyAgreement.getSecret();
  }

  @Deprecated
  public byte[] generateSharedSecret(JSAFE_PublicKey pubKey) throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
      if (phase != STATE_READY) {
        throw new JSAFE_InvalidUseException(ERR_CALL_ORDER);
      }
      // Both a null wrapper and a wrapper with no key inside are rejected.
      if (pubKey == null || pubKey.getPublicKey() == null) {
        throw new JSAFE_InvalidKeyException("PublicKey must not be null");
      }
      // The converted peer key is wiped in the finally block even if doPhase fails; phase changes
      // only after success.
      PublicKey nativePubKey = pubKey.toPublicKey(cryptoModule);
      try {
        keyAgreement.doPhase(nativePubKey, true);
      }
      finally {
        nativePubKey.clearSensitiveData();
      }
      phase = STATE_COMPLETE;
      return keyAgreement.getSecret();
  }

  @Deprecated
  public JSAFE_KeyPair getBlankKeyPair() {
      // "ECDH" reduces to "EC", while DH names pass through unchanged.
      final String baseAlg = algorithm.startsWith("EC") ? "EC" : algorithm;
      return JSAFE_KeyPair.create(cryptoModule, AlgorithmNames.passThrough(baseAlg));
  }

  @Deprecated
  public byte[] getDERAlgorithmID() throws JSAFE_UnimplementedException {
    // Without parameters, only the algorithm is encoded, with an empty parameter list.
    if (domainParams == null) {
      return KeyAgreeAlgorithmId.encodeParams(algorithm, new byte[][] {});
    }
    else if (isEcAlgorithm()) {
      return DomainParamsCodec.encodeECParams((ECParams)domainParams);
    }
    return DomainParamsCodec.encodePQGParams((PQGParams)domainParams);
  }

  @Deprecated
  public String getDevice() {
      return cryptoModule.getDeviceType();
  }

  @Deprecated
  public String[] getDeviceList() {
    String[] devices = new String[1];
    Arrays.fill(devices, getDevice());
    return devices;
  }

  @Deprecated
  public String getKeyAgreeAlgorithm() {
      return algorithm;
  }

  @Deprecated
  public int getOutputSize() {
    // Size of this party's public value. For EC it is an uncompressed point: a 256-bit field gives
    // (256+7)/8*2+1 = 65 bytes. For DH it is the byte length of p: 2048 bits gives 256. Without
    // parameters the size is 0.
    if (domainParams == null) {
      return 0;
    }
    if (isEcAlgorithm()) {
      ECParams ecParams = (ECParams) domainParams;
      int fieldSize = ecParams.getFieldSize();
      final int uncompressedBytes = (fieldSize + 7) / 8 * 2 + 1;
      return uncompressedBytes;
    } else {
      PQGParams pqgParams = (PQGParams) domainParams;
      int pBitLen = pqgParams.getP().getBitLength();
      return (pBitLen + 7) / 8;
    }
  }

  @Deprecated
  public int getPrivateValue(byte[] outBuf, int offset) {
      // Copies the whole encoding into outBuf at offset and returns its length, which is 0 when no
      // private key exists.
      byte[] privateValue = getPrivateValue();
      System.arraycopy(privateValue, 0, outBuf, offset, privateValue.length);
      return privateValue.length;
  }

  @Deprecated
  public byte[] getPrivateValue() {
    try {
      // Yields an empty array both when no private key is set and when wrapping it fails.
      return privateKey == null ? new byte[0] : getPrivateValueAsKey().getKeyEncoding();
    }
    catch (JSAFE_InvalidUseException ex) {
      return new byte[0];
    }
  }

  @Deprecated
  public JSAFE_PrivateKey getPrivateValueAsKey() throws JSAFE_InvalidUseException {
    if (privateKey == null) {
      throw new JSAFE_InvalidUseException(ERR_NO_PRIVATE_VALUE);
    }
    // Wraps the native key with the module that created it.
    return JsafeKeyFactory.wrapPrivateKey(privateKey, cryptoModule);
  }

  @Deprecated
  public JSAFE_Parameters getSharedParameters() throws JSAFE_InvalidUseException {
      if (domainParams == null) {
        throw new JSAFE_InvalidUseException(ERR_NO_PARAMS);
      }
      try {
        // Converts the stored parameters into a JSAFE_Parameters for this algorithm; an
        // unsupported form is rethrown as JSAFE_InvalidUseException.
        return ParametersFactory.createFromDomain(domainParams, cryptoModule, algorithm);
      }
      catch (JSAFE_UnimplementedException ex) {
        throw new JSAFE_InvalidUseException(ex);
      }
  }

  @Deprecated
  public void keyAgreeInit(JSAFE_Parameters params, JSAFE_PrivateKey privateKey, java.security.SecureRandom random) throws JSAFE_InvalidKeyException, JSAFE_InvalidParameterException, JSAFE_InvalidUseException {
      if (params == null) {
        throw new JSAFE_InvalidUseException(ERR_NO_PARAMS);
      }
      // Passes when either name contains the other: params "EC" with "ECDH" pass, as do "DH" with
      // "DH".
      if (params.getAlgorithm().indexOf(algorithm) == -1
          && algorithm.indexOf(params.getAlgorithm()) == -1) {
        throw new JSAFE_InvalidParameterException(MessageUtils.join(MessageUtils.builder("Invalid "),
                                                                    algorithm, " parameters."));
      }
      if (privateKey == null) {
        throw new JSAFE_InvalidKeyException(MessageUtils.join(MessageUtils.builder("Invalid "), algorithm, " private key."));
      }
      // The private key is stored first because initNativeAgreement needs it; if storing fails,
      // random and phase keep their previous values.
      setPrivateKey(params, privateKey);
      this.random = SecureRandomAdapter.wrap(random);
      initNativeAgreement();
      phase = STATE_READY;
  }

  @Deprecated
  public void keyAgreeInit(JSAFE_Parameters params, JSAFE_PublicKey pubKey, java.security.SecureRandom random) throws JSAFE_InvalidKeyException, JSAFE_InvalidParameterException, JSAFE_InvalidUseException {
      // Stores a peer key, not an own key, so no native init happens here; the own key pair comes
      // later from keyAgreePhase1 or generateMyPublicValue.
      if (random == null) {
        throw new JSAFE_InvalidUseException(ERR_NO_RANDOM);
      }
      if (params == null) {
        throw new JSAFE_InvalidUseException(ERR_NO_PARAMS);
      }
      // Stricter than the name check in the other overloads: this algorithm's name must contain
      // the params name.
      checkAlgorithmParameters(params.getAlgorithm());

      if (pubKey == null || pubKey.getPublicKey() == null) {
        throw new JSAFE_InvalidKeyException(MessageUtils.join(MessageUtils.builder("Invalid "), algorithm, " public key."));
      }
      setPublicKey(params, pubKey);
      this.random = SecureRandomAdapter.wrap(random);
      phase = STATE_READY;
  }

  /**
   * Stores only random and parameters, both required non-null; the own key pair is generated later
   * in phase one.
   */
  @Deprecated
  public void keyAgreeInit(JSAFE_Parameters params, java.security.SecureRandom random) throws JSAFE_InvalidParameterException, JSAFE_InvalidUseException {
      if (random == null) {
        throw new JSAFE_InvalidUseException(ERR_NO_RANDOM);
      }
      if (params == null || params.getDomainParams() == null) {
        throw new JSAFE_InvalidUseException(ERR_NO_PARAMS);
      }
      if (params.getAlgorithm().indexOf(algorithm) == -1
          && algorithm.indexOf(params.getAlgorithm()) == -1) {
        throw new JSAFE_InvalidParameterException(MessageUtils.join(MessageUtils.builder("Invalid "),
                                                                    algorithm, " parameters."));
      }
      this.random = SecureRandomAdapter.wrap(random);
      this.domainParams = params.getDomainParams();
      phase = STATE_READY;
  }

  /**
   * Needs parameters stored earlier, by the encoded factory or a previous init, unless the key
   * holds a device key that brings its own.
   */
  @Deprecated
  public void keyAgreeInit(JSAFE_PrivateKey privateKey, java.security.SecureRandom random) throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
      if (random == null) {
        throw new JSAFE_InvalidUseException(ERR_NO_RANDOM);
      }
      if (privateKey == null || privateKey.getJavaPrivateKey() == null) {
        throw new JSAFE_InvalidKeyException(MessageUtils.join(MessageUtils.builder("Invalid "), algorithm, " private key."));
      }
      if (domainParams == null && !privateKey.hasDeviceKey()) {
        throw new JSAFE_InvalidUseException(ERR_NO_PARAMS);
      }
      // Clear any previously set keys.
      SensitiveDataWiper.clearSensitive(peerPublicKey);
      // Any earlier peer key is dropped, so a later generateSharedSecret() needs a new peer key
      // from keyAgreePhase2.
      peerPublicKey = null;
      SensitiveDataWiper.clearSensitive(this.privateKey);
      this.random = SecureRandomAdapter.wrap(random);
      // A device key is converted directly and its parameters replace domainParams; otherwise its
      // raw value is rebuilt on the stored parameters.
      if (privateKey.hasDeviceKey()) {
        this.privateKey = privateKey.getPrivateKey(cryptoModule);
        this.domainParams = isEcAlgorithm() ?
                ((ECPrivateKey)this.privateKey).getParams() : ((DHPrivateKey)this.privateKey).getParams();
      }
      else {
        this.privateKey = buildPrivateKey(domainParams, privateKey.getJavaPrivateKey());
      }
      initNativeAgreement();
      phase = STATE_READY;
  }

  /**
   * The old peer key is wiped before pubKey is checked, so a rejected call still loses the
   * previous peer key.
   */
  @Deprecated
  public void keyAgreeInit(JSAFE_PublicKey pubKey, java.security.SecureRandom random) throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
      if (random == null) {
        throw new JSAFE_InvalidUseException(ERR_NO_RANDOM);
      }
      SensitiveDataWiper.clearSensitive(peerPublicKey);
      if (pubKey == null) {
        throw new JSAFE_InvalidKeyException("Invalid public key.");
      }
      if (!pubKey.isCompatible() && domainParams == null) {
        throw new JSAFE_InvalidUseException(ERR_NO_PARAMS);
      }
      // Keys that are not compatible are rebuilt on the stored parameters; compatible keys are
      // converted directly and their parameters become the shared ones.
      if (!pubKey.isCompatible()) {
        peerPublicKey = buildPublicKey(domainParams, pubKey.getPublicKey());
      }
      else {
        peerPublicKey = pubKey.toPublicKey(cryptoModule);
        domainParams = pubKey.getDomainParams();
      }
      this.random = SecureRandomAdapter.wrap(random);
      phase = STATE_READY;
  }

  @Deprecated
  public void keyAgreeInit(java.security.SecureRandom random) throws JSAFE_InvalidUseException {
      if (domainParams == null) {
        throw new JSAFE_InvalidUseException(ERR_NO_PARAMS);
      }
      if (random == null) {
        throw new JSAFE_InvalidUseException(ERR_NO_RANDOM);
      }
      this.random = SecureRandomAdapter.wrap(random);
      phase = STATE_READY;
  }

  @Deprecated
  public int keyAgreePhase1(byte[] outBuf, int offset) throws JSAFE_InvalidUseException {
      // Copies the whole public value into outBuf at offset and returns its length; getOutputSize
      // gives the expected size.
      byte[] phase1Result = keyAgreePhase1();
      System.arraycopy(phase1Result, 0, outBuf, offset, phase1Result.length);
      return phase1Result.length;
  }

  @Deprecated
  public byte[] keyAgreePhase1() throws JSAFE_InvalidUseException {
      // Generates the own pair and binds it to the native agreement, then returns the encoded EC
      // point or the DH Y value as octets.
      if (phase != STATE_READY) {
        throw new JSAFE_InvalidUseException(ERR_CALL_ORDER);
      }
      generateKeyPair(domainParams, random);
      initNativeAgreement();
      phase = STATE_PHASE1_DONE;
      if (algorithm.indexOf("EC") != -1) {
        return ((ECPublicKey)publicKey).getPublicPoint().getEncoded();
      }
      return ((DHPublicKey)publicKey).getY().toOctetString();
  }

  @Deprecated
  public int keyAgreePhase2(byte[] inBuf, int inOffset, int len, byte[] outBuf, int outOffset) throws JSAFE_InvalidUseException {
    // The room in outBuf is checked only after the secret is computed, so on that failure the
    // phase is already complete.
    if (phase != STATE_PHASE1_DONE) {
      throw new JSAFE_InvalidUseException(ERR_CALL_ORDER);
    }
    byte[] secret = keyAgreePhase2(inBuf, inOffset, len);
    if (secret.length > (outBuf.length - outOffset)) {
      throw new JSAFE_InvalidUseException("sharedSecret output buffer is too small.");
    }
    System.arraycopy(secret, 0, outBuf, outOffset, secret.length);
    return secret.length;
  }

  @Deprecated
  public byte[] keyAgreePhase2(byte[] inBuf, int inOffset, int len) throws JSAFE_InvalidUseException {
    // Does not check the phase itself; the peer bytes are decoded with the stored parameters and
    // agreed against the private key bound by the last initNativeAgreement.
    if (domainParams == null) {
      throw new JSAFE_InvalidUseException("Parameters should not be null.");
    }
    SensitiveDataWiper.clearSensitive(peerPublicKey);
    peerPublicKey = buildPublicKeyFromBytes(domainParams, inBuf, inOffset, len);
    keyAgreement.doPhase(peerPublicKey, true);
    phase = STATE_COMPLETE;
    return keyAgreement.getSecret();
  }

  @Deprecated
  public void keyAgreeReInit() throws JSAFE_InvalidUseException {
    // Drops only the peer key and re-binds the same private key, so one own key can agree with
    // another peer; the object returns to the initialized phase.
    if (phase < STATE_READY) {
      throw new JSAFE_InvalidUseException("Object not initialized.");
    }
    SensitiveDataWiper.clearSensitive(peerPublicKey);
    peerPublicKey = null;
    if (privateKey != null) {
      initNativeAgreement();
    }
    phase = STATE_READY;
  }

  /**
   * Rethrows the given throwable without declaring it, so that checked exceptions pass through methods that do not
   * declare them.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so any throwable leaves unchanged; callers write
    // "throw sneakyThrow(x)" so the compiler sees a throw, though this method never returns.
    throw (T) thrown;
  }
}
