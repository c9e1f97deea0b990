package com.rsa.jsafe;

import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.Signature;
import com.rsa.crypto.SignatureException;
import com.rsa.cryptoj.keys.ByteUtil;
import com.rsa.cryptoj.keys.BufferChecks;
import com.rsa.cryptoj.keys.CryptoModuleFactory;
import com.rsa.cryptoj.keys.Device;
import com.rsa.cryptoj.keys.FipsContextHolder;
import com.rsa.cryptoj.keys.ModuleException;
import com.rsa.cryptoj.keys.PolicyOperations;
import com.rsa.cryptoj.keys.RandomHelper;
import com.rsa.cryptoj.keys.SecurityContext;
import com.rsa.cryptoj.keys.SensitiveDataWiper;
import com.rsa.cryptoj.keys.SignatureCodec;
import com.rsa.cryptoj.keys.SignatureSpec;
import support.text.format.util.MessageUtils;

import java.util.Arrays;

/**
 * Implements digital signatures for the various types of public-key
 * generation and verification algorithms supported.
 * Digital signatures are used to verify both the origin (signer)
 * and integrity of its data (document).
 */
@Deprecated
public final class JSAFE_Signature extends JSAFE_Object {
    /**
     * Indicates no blinding needs to be applied to one or both of the following: an RSA signature prior
     * to exponentiation, an RSA plaintext prior to encryption, or a DSA out-of-band
     * contribution.
     */
    @Deprecated
    public static final int NO_BLINDING = 0;

    /**
     * Indicates that blinding will be applied to one or both of the following: an RSA signature prior
     * to exponentiation, an RSA plaintext prior to encryption, or a DSA out-of-band
     * contribution.
     */
    @Deprecated
    public static final int BLINDING = 1;

    /**
     * Requests blinding that is kept across operations rather than applied to one operation only.
     */
    @Deprecated
    public static final int PERSISTENT_BLINDING = 2;

    private static final String SIGN_NOT_INIT_MSG = "Object not initialized for signing.";
    private static final String VERIFY_NOT_INIT_MSG = "Object not initialized for verifying.";

    /**
     * The STATE_ values drive the sign and verify checks. STATE_SIGNED, STATE_VERIFIED and
     * STATE_FINISHED all equal 4, so once a signature is finished, the verify checks also accept
     * it, and the reverse.
     */
    private static final int STATE_SIGN_INIT = 1;
    private static final int STATE_VERIFY_INIT = 2;
    private static final int STATE_SIGN_UPDATE = 3;
    private static final int STATE_SIGNED = 4;
    private static final int STATE_VERIFIED = 4;
    private static final int STATE_FINISHED = 4;

    private static final long serialVersionUID = 1027013645460770541L;

    /** Current state of this object. */
    private int state;
    /** Domain params extracted from input parameter object (or key) */
    private DomainParams domainParams;
    /** Key provided via {@code signInit} or {@code verifyInit} */
    private Key key;
    /** Random source kept for DSA and ECDSA signing, or {@code null} */
    private SecureRandom random;

    /** Handle to the crypto module associated with this signature object */
    private CryptoModule module;
    /** Handle to the underlying crypto-module-level signature object */
    private Signature signature;
    /** Encapsulates signature algorithm features */
    private SignatureSpec signatureSpec;


    /* Data used for creating the object deferred until signInit/verifyInit */
    /** Algorithm name, or {@code null} */
    private String algorithm;
    /** DER-encoded algorithm ID, or {@code null} */
    private byte[] algorithmId;
    /** Device name */
    private String deviceName;
    /** Security context from which underlying modules will be retrieved */
    private SecurityContext provider;

    /**
     * Constructs a {@code JSAFE_Signature} object from algorithm name.
     *
     * @param algorithm signature algorithm name
     * @param algorithmId DER-encoded algorithm identifier (may be {@code null})
     * @param deviceName device name
     * @param context security context containing algorithm providers
     */
    private JSAFE_Signature(String algorithm, byte[] algorithmId, String deviceName,
            SecurityContext context){
        // Only the deferred-creation data is stored here. The module, signature and spec stay null
        // until signInit or verifyInit calls createSignature with this object.
        this.algorithm = algorithm;
        this.algorithmId = algorithmId;
        this.deviceName = deviceName;
        this.provider = context;
    }

    /**
     * Builds a ready object whose module, signature and spec are already resolved. The
     * deferred-creation fields stay null, so getDeviceList takes the spec path.
     */
    private JSAFE_Signature(CryptoModule module, Signature signature, SignatureSpec signatureSpec) {
        this.module = module;
        this.signature = signature;
        this.signatureSpec = signatureSpec;
    }

    /**
     * Prepares a private key for use with a signing algorithm.
     * @param key private key to use for signing
     * @param parameters key domain parameters (may be {@code null})
     * @return private key in form suitable for use with the crypto-module layer
     *         signing operations.
     * @throws JSAFE_InvalidKeyException if the key is not valid for signing
     * @throws JSAFE_InvalidParameterException if key parameters are missing or invalid
     */
    private PrivateKey preparePrivateKey(JSAFE_PrivateKey key, JSAFE_Parameters parameters)
            throws JSAFE_InvalidKeyException, JSAFE_InvalidParameterException {
        // The key's algorithm must match the spec before any parameter handling, so an RSA key
        // cannot reach the DSA branches below.
        if (!signatureSpec.supports(key.getAlgorithm())) {
            throw new JSAFE_InvalidKeyException("Invalid key.");
        }
        // PKCS11 keys skip parameter resolution and go straight to the module at the end.
        // domainParams is then left as it was.
        if (!key.getDevice().equalsIgnoreCase(Device.PKCS11.toString())) {
            if (signatureSpec.needsParameters()) {

                // A key without a device key needs domain parameters from the caller. Without this
                // check, parameters.getDomainParams() below would throw a NullPointerException.
                if (signatureSpec.needsParameters() && !key.hasDeviceKey()
                        && (parameters == null || parameters.getDomainParams() == null)) {
                    throw new JSAFE_InvalidParameterException("Parameters must be input in key or as system parameters.");
                }

                // domainParams is assigned before the key is built. The raw-format conversion in
                // signFinal and the algorithm ID export both read it later.
                try {
                    if (key.hasDeviceKey()) {
                        /* The key carries its own domain parameters */
                        domainParams = key.getDomainParams();
                        return key.getPrivateKey(module);
                    }
                    domainParams = parameters.getDomainParams();
                    // Only DSA can be rebuilt from a raw private value plus outside PQG
                    // parameters. Any other algorithm that needs parameters, such as EC, must
                    // carry them in the key.
                    if (!signatureSpec.getAlgorithmName().equals("DSA")) {
                        throw new JSAFE_InvalidParameterException(
                                "Expected EC key to contain parameters");
                    }
                    final byte[] rawKey = key.getKeyData("DSAPrivateValue")[0];
                    // The cast holds only because the DSA check above passed, so the caller's
                    // parameters are taken to be PQG.
                    return module.getKeyBuilder().newDSAPrivateKey(rawKey, (PQGParams)domainParams);
                } catch (JSAFE_UnimplementedException e) {
                    // An unimplemented key-data request is reported to the caller as a parameter
                    // error.
                    throw new JSAFE_InvalidParameterException(e.getMessage());
                }
            } else {
                // Algorithms that take no domain parameters reject any parameters object that is
                // passed in, even an empty one.
                if (parameters != null) {
                    throw new JSAFE_InvalidParameterException(
                        MessageUtils.builder("Unexpected parameters for ")
                            .append(signatureSpec.getAlgorithmName()).append(" object.").toString());
                }
            }
        }

        // Reached for PKCS11 keys and for algorithms without parameters.
        return key.getPrivateKey(module);
    }

    /**
     * Prepares a public key for use with a signing algorithm.
     * @param key public key to use for verifying
     * @param parameters key domain parameters (may be {@code null})
     * @return public key in form suitable for use with the crypto-module layer
     *         verifying operations.
     * @throws JSAFE_InvalidKeyException if the key is not valid for verifying
     * @throws JSAFE_InvalidParameterException if key parameters are missing or invalid
     */
    private PublicKey preparePublicKey(JSAFE_PublicKey key, JSAFE_Parameters parameters)
            throws JSAFE_InvalidKeyException, JSAFE_InvalidParameterException {
        // Same order as preparePrivateKey: algorithm match first, then parameter sourcing.
        if (!signatureSpec.supports(key.getAlgorithm())) {
            throw new JSAFE_InvalidKeyException("Invalid key.");
        }
        // No parameter resolution is done when the algorithm needs none, or when the key lives on
        // PKCS11.
        if (!signatureSpec.needsParameters() || key.getDevice().equalsIgnoreCase(Device.PKCS11.toString())) {
            return key.toPublicKey(module);
        }

        // An incompatible key must get its domain parameters from the caller, or the dereference
        // below would fail.
        if (!key.isCompatible() && (parameters == null || parameters.getDomainParams() == null)) {
            throw new JSAFE_InvalidParameterException(
                    "Parameters must be input in key or as system parameters.");
        }

        try {
            if (key.isCompatible()) {
                /* The key carries its own domain parameters */
                domainParams = key.getDomainParams();
                return key.toPublicKey(module);
            }
            domainParams = parameters.getDomainParams();
            // Only DSA public keys can be rebuilt from a raw value and outside PQG parameters.
            if (!signatureSpec.getAlgorithmName().equals("DSA")) {
                throw new JSAFE_InvalidParameterException(
                        "Expected EC key to contain parameters");
            }
            final byte[] rawKey = key.getKeyData("DSAPublicValue")[0];
            return module.getKeyBuilder().newDSAPublicKey(rawKey, (PQGParams)domainParams);
        } catch (JSAFE_UnimplementedException e) {
            throw new JSAFE_InvalidParameterException(e.getMessage());
        }
    }

    /**
     * Creates a {@code Signature} object by algorithm name or DER value.
     * @param algorithm signature algorithm name (if {@code algorithmId} is
     *                  {@code null})
     * @param algorithmId DER-encoded algorithm ID (if {@code algorithm} is
     *                   {@code null})
     * @param deviceName device on which to find algorithm support
     * @param provider security context containing algorithm providers
     * @param sessions session(s) from which to obtain modules (or {@code null})
     * @param signature object to initialize, or {@code null} to create a new one
     * @return either {@code signature} initialized to reference the requested
     *         algorithm, or a new object if none was specified
     * @throws JSAFE_InvalidParameterException if the algorithm name check fails
     * @throws JSAFE_UnimplementedException if the requested algorithm has no
     *         providers in the specified session or device
     */
    private static JSAFE_Signature createSignature(String algorithm, byte[] algorithmId,
            final String deviceName, final SecurityContext provider,
             JSAFE_Session[] sessions, JSAFE_Signature signature)
            throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
        // A name is checked only when no DER algorithm ID is given. The DER path is validated by
        // SignatureSpec.fromBytes.
        if (algorithmId == null) {
            checkAlgorithmAndDevice(algorithm, deviceName);
        }

        try {
            // For PKCS11, module lookup needs a session. Any module or crypto failure here drops
            // to the device loop below, and that loop then rejects PKCS11.
            if (deviceName.equalsIgnoreCase("PKCS11")) {
                // A null signature means a new object is built. Otherwise the deferred fields of
                // the caller's object are filled in.
                final boolean deferred = signature == null;
                if (signature == null) {
                    signature = new JSAFE_Signature(algorithm, algorithmId, deviceName, provider);
                }

                /* Without sessions, the module lookup is deferred until
                 * signInit or verifyInit, which then need sessions. */
                if (sessions == null) {
                    if (deferred) {
                        return signature;
                    }
                    throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + algorithm);
                }

                // Exactly one session is accepted. Zero or several sessions are reported as
                // unsupported.
                if (sessions.length != 1) {
                    throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + algorithm);
                }

                final CryptoModule module = sessions[0].getCryptoModule();
                final SignatureSpec sigSpec;
                if (algorithmId == null) {
                    sigSpec = SignatureSpec.fromName(module, algorithm);
                } else {
                    sigSpec = SignatureSpec.fromBytes(module, algorithmId, 0);
                }
                final Signature sig = module.newSignature(sigSpec.getSignatureId());
                signature.module = module;
                // Overwrites the stored algorithm name. When only an algorithm ID was given, this
                // is null.
                signature.algorithm = algorithm;
                signature.signatureSpec = sigSpec;
                signature.signature = sig;
                return signature;
            }
        } catch (ModuleException | CryptoException e) {
            // Fall through to the device list
        }

        // Devices are tried in the order getDevices returns them. The first one that can build
        // both spec and signature wins.
        Device[] devices = parseDevices(deviceName);
        for (Device dev : devices) {
            // Meeting PKCS11 in the list ends the search at once, because PKCS11 needs a session
            // and the session path above has already failed.
            if (dev.equals(Device.PKCS11)) {
                throw new JSAFE_UnimplementedException(MessageUtils
                    .join("Algorithm not supported on any devices: ", algorithm));
            } else {
                try {
                    final CryptoModule module = CryptoModuleFactory.getModule(provider, dev);
                    final SignatureSpec sigSpec;
                    if (algorithmId == null) {
                        sigSpec = SignatureSpec.fromName(module, algorithm);
                    } else {
                        sigSpec = SignatureSpec.fromBytes(module, algorithmId, 0);
                    }
                    final Signature sig = module.newSignature(sigSpec.getSignatureId());
                    // The device-list path always returns a new object. When called from signInit
                    // or verifyInit, that result is thrown away and this object stays unfilled.
                    return new JSAFE_Signature(module, sig, sigSpec);
                } catch (ModuleException | CryptoException e) {
                    // Try the next device.
                }
            }
        }

        throw new JSAFE_UnimplementedException(
                MessageUtils.join("Algorithm not supported on any devices: ", algorithm));
    }

    /**
     * Returns an instance of
     *      {@code JSAFE_Signature}
     *      from the specified <i>JSAFE</i> session.
     *
     * @param algorithm
     *      The desired signature algorithm.
     *
     * @param session
     *      The session to get the object from
     *
     * @return
     *          A
     *          {@code JSAFE_Signature}
     *          object.
     *
     * @throws JSAFE_InvalidParameterException
     *               Thrown if the algorithm name is invalid.
     *
     * @throws JSAFE_UnimplementedException
     *               Thrown if the specified algorithm is not supported.
     *
     */
    @Deprecated
    public static JSAFE_Signature getInstance(String algorithm, JSAFE_Session session)
        throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
        // The session overload always uses PKCS11 with a one-element session array.
        return createSignature(algorithm, null, Device.PKCS11.toString(),
                FipsContextHolder.getContext(), new JSAFE_Session[]{session}, null);
    }

    /**
     * Returns an instance of
     *      {@code JSAFE_Signature}
     *      from the specified device.
     *
     * @param algorithm
     *      The desired signature algorithm.
     *
     * @param deviceName
     *      The device to get the object from.
     *
     * @return
     *          A
     *          {@code JSAFE_Signature}
     *          object.
     *
     * @throws JSAFE_InvalidParameterException
     *               Thrown if the algorithm name is invalid.
     *
     * @throws JSAFE_UnimplementedException
     *               Thrown if the specified algorithm is not supported.
     *
     */
    @Deprecated
    public static JSAFE_Signature getInstance(String algorithm, String deviceName)
        throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
        return createSignature(algorithm, null, deviceName, FipsContextHolder.getContext(), null, null);
    }

    /**
     * Returns an instance of
     *      {@code JSAFE_Signature}
     *      from the specified device.
     *
     * @param algorithm
     *      The desired signature algorithm.
     *
     * @param deviceName
     *      The device to get the object from.
     *
     * @param fips140Context
     *      The {@code FIPS140Context} which is to be used.
     *
     * @return
     *          A
     *          {@code JSAFE_Signature}
     *          object.
     *
     * @throws JSAFE_InvalidParameterException
     *               Thrown if the algorithm name is invalid.
     *
     * @throws JSAFE_UnimplementedException
     *               Thrown if the specified algorithm is not supported.
     *
     */
    @Deprecated
    public static JSAFE_Signature getInstance(String algorithm, String deviceName, FIPS140Context fips140Context)
            throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
        return createSignature(algorithm, null, deviceName, fips140Context.getSecurityContext(), null, null);
    }

    /**
     * Returns an instance of
     *      {@code JSAFE_Signature}
     *      for the specified device. The DER encoded <i>AlgorithmIdentifier</i> is
     *      used to indicate the desired signature algorithm. The static method
     *      {@code getNextBEROffset}
     *      can be used to find the next <i>SEQUENCE</i> of bytes for this method.
     *
     * @param algorithmID
     *      A byte array containing a DER encoded <i>AlgorithmIdentifier</i>
     *
     * @param offset
     *      The offset of the signature algorithm choice within the
     *      {@code algorithmID}
     *      array.
     *
     * @param deviceName
     *      The device to get the object from.
     *
     * @return
     *          A
     *          {@code JSAFE_Signature}
     *          object.
     *
     * @throws JSAFE_InvalidParameterException
     *               Thrown if
     *               {@code algorithmID}
     *               or
     *               {@code offset}
     *               is invalid.
     *
     * @throws JSAFE_UnimplementedException
     *               Thrown if the algorithm indicated in
     *               {@code algorithmID}
     *               at
     *               {@code offset}
     *               is not supported.
     *
     */
    @Deprecated
    public static JSAFE_Signature getInstance(byte[] algorithmID, int offset, String deviceName)
        throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException{
        // Offset 0 passes the array through unchanged. A positive offset is checked, then
        // everything from the offset to the end is copied. For example, length 40 at offset 12
        // gives a 28-byte array.
        if (offset > 0) {
            validateOffset(algorithmID, offset);
            algorithmID = ByteUtil.slice(algorithmID, offset, (algorithmID.length - offset));
        }

        return createSignature(null, algorithmID, deviceName, FipsContextHolder.getContext(), null, null);
    }

    /**
     * Returns an instance of
     *      {@code JSAFE_Signature}
     *      for the specified device. The DER encoded <i>AlgorithmIdentifier</i> is
     *      used to indicate the desired signature algorithm. The static method
     *      {@code getNextBEROffset}
     *      can be used to find the next <i>SEQUENCE</i> of bytes for this method.
     *
     * @param algorithmID
     *      A byte array containing a DER encoded <i>AlgorithmIdentifier</i>
     *
     * @param offset
     *      The offset of the signature algorithm choice within the
     *      {@code algorithmID}
     *      array.
     *
     * @param deviceName
     *      The device to get the object from.
     *
     * @param fips140Context
     *      The {@code FIPS140Context} which is to be used.
     *
     * @return
     *          A
     *          {@code JSAFE_Signature}
     *          object.
     *
     * @throws JSAFE_InvalidParameterException
     *               Thrown if
     *               {@code algorithmID}
     *               or
     *               {@code offset}
     *               is invalid.
     *
     * @throws JSAFE_UnimplementedException
     *               Thrown if the algorithm indicated in
     *               {@code algorithmID}
     *               at
     *               {@code offset}
     *               is not supported.
     *
     */
    @Deprecated
    public static JSAFE_Signature getInstance(byte[] algorithmID, int offset, String deviceName, FIPS140Context fips140Context)
            throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException{
        // Same slicing as the overload without a FIPS140Context.
        if (offset > 0) {
            validateOffset(algorithmID, offset);
            algorithmID = ByteUtil.slice(algorithmID, offset, (algorithmID.length - offset));
        }

        return createSignature(null, algorithmID, deviceName, fips140Context.getSecurityContext(), null, null);
    }

    /**
     * Returns an offset in a byte array indicating the position of
     *      the next DER encoded <i>AlgorithmIdentifier</i>.
     *
     * @param algorithmID
     *      A byte array containing a DER encoded <i>AlgorithmIdentifier</i>
     *
     * @param offset
     *      The offset of the signature algorithm choice within the
     *      {@code algorithmID}
     *      array.
     *
     * @return
     *      An offset in a byte array indicating the position
     *      of the next DER encoded <i>AlgorithmIdentifier</i>
     *
     * @throws JSAFE_UnimplementedException
     *               Thrown if the BER data could not be read.
     *
     */
    @Deprecated
    public static int getNextBEROffset(byte[] algorithmID, int offset)
        throws JSAFE_UnimplementedException {
        try {
            // The final argument 1 asks for the offset one AlgorithmIdentifier past the given
            // offset.
            return AlgorithmID.findNextOffset(algorithmID, offset, 1);
        } catch (ASN_Exception e) {
            throw new JSAFE_UnimplementedException(
                    MessageUtils.appendMessage(e, MessageUtils.builder("Could not read BER data.("), ")"));
        }
    }

    /**
    * Clears sensitive data associated with this
    *      {@code JSAFE_Object}.
    */
    @Override
    @Deprecated
    public void clearSensitiveData() {
        // The random source is dropped, and the signature, key and spec are wiped. The state is
        // not reset, so a later call may act on wiped objects.
        random = null;
        SensitiveDataWiper.clearSensitive(signature);
        SensitiveDataWiper.clearSensitive(key);
        SignatureSpec sigSpec = signatureSpec;
        // The spec is null on objects whose creation was deferred and that were never initialized.
        if (sigSpec != null) {
            sigSpec.clearSensitive();
        }
    }

    /**
    * Returns a copy of this object.
    *
    * @return
    *      An Object reference to a copy of this
    *      {@code JSAFE_Object}.
    *
    * @throws CloneNotSupportedException
    *               Thrown if cloning is not supported.
    *
    */
    @Override
    @Deprecated
    public Object clone()
        throws java.lang.CloneNotSupportedException {
        JSAFE_Signature jcpClone = (JSAFE_Signature) super.clone();
        // Signature and spec get their own copies, so the clone and the original do not share
        // running digest state. Key and random are still shared by reference.
        jcpClone.signature = (com.rsa.crypto.Signature) ByteUtil.copy(this.signature);
        jcpClone.signatureSpec = (SignatureSpec) this.signatureSpec.clone();
        return jcpClone;
    }

    /**
     * Returns an {@code int} indicating if blinding is required and sometimes how it
     * will be applied.
     *
     * @return
     *      An
     *      {@code int}
     *       value indicating if blinding is required and
     *      sometimes how it will be applied.
     *
     */
    @Deprecated
    public int getBlinding() {
        return signatureSpec.getBlinding();
    }

    /**
     * Returns the DER encoded algorithm ID associated with this object. The
     *      parameters are exported.
     *
     * @return
     *      A byte array representing a DER encoded
     *      <i>AlgorithmIdentifier</i>
     *      consisting of the appropriate
     *      <i>Signature</i>
     *      algorithm and data.
     *
     * @throws JSAFE_UnimplementedException
     *               Thrown if signature does not support this feature
     *
     */
    @Deprecated
    public byte[] getDERAlgorithmID()
        throws JSAFE_UnimplementedException {
        return getDERAlgorithmID(null, true);
    }

    /**
     * Returns the DER encoded algorithm ID associated with this object.
     *
     * @return
     *      A byte array representing a DER encoded
     *      <i>AlgorithmIdentifier</i>
     *      consisting of the appropriate
     *      <i>Signature</i>
     *      algorithm and data.
     *
     * @param digestAlgorithmName
     *          The digest algorithm name. If not null this allows the output of the algorithm ID for a specified
     *          digest algorithm.
     *
     * @param exportParams
     *      Set to TRUE if domain parameters are to be exported with the algorithm ID
     *
     * @throws JSAFE_UnimplementedException
     *               Thrown if signature does not support this feature
     *
     */
    @Deprecated
    public byte[] getDERAlgorithmID(String digestAlgorithmName, boolean exportParams) throws JSAFE_UnimplementedException {
        // When exportParams is false, domain parameters are left out even if they are known.
        return signatureSpec.encodeAlgorithmId(digestAlgorithmName, exportParams ? domainParams : null, exportParams);
    }

    /**
     * Returns the underlying device to which the signature object is attached.
     *
     * @return
     *      a
     *      {@code String}
     *      with the name of the device.
     *
     */
    @Deprecated
    public String getDevice() {
        return this.module.getDeviceType();
    }

    /**
     * Returns the devices to which this object is attached.
     *
     * @return
     *      A
     *      {@code String}
     *       array of device names.
     *
     */
    @Deprecated
    public String[] getDeviceList() {
        String[] deviceList;
        SignatureSpec sigSpec = this.signatureSpec;
        // Before creation is resolved, only the requested device name is known. It is reported
        // twice to fill a two-slot list.
        if (sigSpec == null) {
            deviceList = new String[2];
            deviceList[1] = deviceList[0] = this.deviceName;
        } else {
            deviceList = new String[sigSpec.getDeviceCount()];
            // Every entry names the one device of the bound module, repeated to match the spec's
            // device count.
            Arrays.fill(deviceList, getDevice());
        }
        return deviceList;
    }

    /**
     * Returns the digest algorithm to be used with the signature.
     * @return
     *      The name of the digest algorithm
     *
     */
    @Deprecated
    public String getDigestAlgorithm() {
        return this.signatureSpec.getDigestAlgorithm();
    }

    /**
     * Returns the maximum inputLen accepted by sign and verify operations.
     *
     * @return
     *      The maximum
     *      {@code inputLen}
     *      accepted by the cryptographic operation: sign and verify.
     *
     */
    @Deprecated
    public int getMaxInputLen() {
        // The limit depends on the signature size, so it needs an initialized signature object.
        return this.signatureSpec.maxInputLength(getSignatureSize());
    }

    /**
     * Returns the padding scheme.
     *
     * @return
     *      The padding scheme.
     *
     */
    @Deprecated
    public String getPaddingScheme() {
        return this.signatureSpec.getPaddingScheme();
    }

    /**
     * Returns the current salt to be used with probabilistic signatures.
     *
     * @return
     *      The current salt
     *
     * @throws JSAFE_UnimplementedException
     *               Thrown if signature does not support this feature
     *
     */
    @Deprecated
    public byte[] getSalt()
        throws JSAFE_UnimplementedException {
        return this.signatureSpec.getSalt();
    }

    /**
     * Returns the current salt length to be used with probabilistic
     *      signatures.
     *
     * @return
     *      The salt length
     *
     * @throws JSAFE_UnimplementedException
     *               Thrown if signature does not support this feature
     *
     */
    @Deprecated
    public int getSaltLength()
        throws JSAFE_UnimplementedException {
        return this.signatureSpec.getSaltLength();
    }

    /**
     * Returns the signature algorithm.
     *
     * @return
     *      The signature algorithm.
     *
     */
    @Deprecated
    public String getSignatureAlgorithm() {
        return this.signatureSpec.getAlgorithmName();
    }

    /**
     * Returns the signature size, in bytes, that will be produced by the
     *          algorithm
     *
     * @return
     *      The signature size value.
     *
     */
    @Deprecated
    public int getSignatureSize() {
        return this.signature.getSignatureSize();
    }

    /**
     * Requests that blinding, and how blinding, be applied.
     *
     * @param blinding
     *      The desired blinding setting to be used in the signature
     *      algorithm.
     *
     */
    @Deprecated
    public void setBlinding(int blinding) {
        signatureSpec.setBlinding(blinding);
    }

    /**
     * Sets the salt to be used with probabilistic signatures. If the object
     *      has just been initialized with
     *      {@code signInit} or {@code verifyInit},
     *      the operation is re-initialized with the new salt.
     *
     * @param salt
     *      The salt to be used in probabilistic signature algorithms
     *
     * @throws JSAFE_UnimplementedException
     *               Thrown if signature does not support this feature
     *
     */
    @Deprecated
    public void setSalt(byte[] salt)
        throws JSAFE_UnimplementedException {
        signatureSpec.setSalt(salt);
        // Only a freshly initialized operation is re-initialized with the new salt. After an
        // update, the new salt takes effect at the next re-init.
        if (state == STATE_SIGN_INIT || state == STATE_VERIFY_INIT) {
            /* Re-initialize so that the new salt takes effect. */
            signature.reInit(this.signatureSpec.getSignatureParams());
        }
    }

    /**
     * Sets the salt length to be used with probabilistic signatures. If the
     *          object has just been initialized with
     *          {@code signInit} or {@code verifyInit},
     *          the operation is re-initialized with the new salt length.
     *
     * @param saltLength
     *             The length of the salt used to perform the signature
     *
     * @throws JSAFE_UnimplementedException
     *               Thrown if signature does not support this feature
     *
     */
    @Deprecated
    public void setSaltLength(int saltLength)
        throws JSAFE_UnimplementedException {
        signatureSpec.setSaltLength(saltLength);
        // Same rule as setSalt: only a freshly initialized operation picks up the new length at
        // once.
        if (state == STATE_SIGN_INIT || state == STATE_VERIFY_INIT) {
            /* Re-initialize so that the new salt length takes effect. */
            signature.reInit(this.signatureSpec.getSignatureParams());
        }
    }

    /**
     * Completes the signature operation and writes the signature to the
     *      supplied buffer.
     *
     * @param signature
     *      Final signature will be placed here.
     *
     * @param signatureOffset
     *      Beginning of signature within
     *      <code>signature[]</code>
     *      .
     *
     * @return
     *      Length of the signature generated: if successful.
     *
     * @throws JSAFE_InputException
     *               Thrown if the signature operation fails.
     *
     * @throws JSAFE_InvalidUseException
     *               Thrown if {@code signInit} has not been called.
     *
     */
    @Deprecated
    public int signFinal(byte[] signature, int signatureOffset)
        throws JSAFE_InputException, JSAFE_InvalidUseException {
        // Signing is allowed straight after init or after updates. Once signFinal succeeds,
        // signReInit is needed before signing again.
        if (this.state != STATE_SIGN_INIT && this.state != STATE_SIGN_UPDATE) {
            throw new JSAFE_InvalidUseException(SIGN_NOT_INIT_MSG);
        }
        // Only the start of the output buffer is checked here. Room for the full signature is not
        // checked before the copy.
        BufferChecks.checkInput(signature, signatureOffset);
        try {
            // Called before signing. The random field is null unless the algorithm is DSA or
            // ECDSA.
            RandomHelper.ensureSeeded(random);
            final int numBytesWritten;
            // In raw format, the DER signature from the module is turned into a fixed-length raw
            // encoding using the stored domain parameters.
            if (signatureSpec.usesRawFormat()) {
                final byte[] derSig = this.signature.sign();
                final byte[] rawSig = SignatureCodec.convertDerToRaw(derSig, 0, this.domainParams);
                System.arraycopy(rawSig, 0, signature, signatureOffset, rawSig.length);
                numBytesWritten = rawSig.length;
            } else {
                numBytesWritten = this.signature.sign(signature, signatureOffset);
            }
            this.state = STATE_SIGNED;
            return numBytesWritten;
        } catch (SignatureException e) {
            throw new JSAFE_InputException(e.getMessage());
        }
    }

    /**
     * Completes the signature operation and returns the signature.
     *
     * @return
     *      Final {@code signature}.
     *
     * @throws JSAFE_InputException
     *               Thrown if the signature operation fails.
     *
     * @throws JSAFE_InvalidUseException
     *               Thrown if {@code signInit} has not been called.
     *
     */
    @Deprecated
    public byte[] signFinal()
        throws JSAFE_InputException, JSAFE_InvalidUseException {
        if (this.state != STATE_SIGN_INIT && this.state != STATE_SIGN_UPDATE) {
            throw new JSAFE_InvalidUseException(SIGN_NOT_INIT_MSG);
        }
        try {
            RandomHelper.ensureSeeded(random);
            // The state moves to signed before the raw conversion. If conversion fails, the
            // signature is still counted as finished.
            byte[] answer = signature.sign();
            this.state = STATE_SIGNED;
            if (signatureSpec.usesRawFormat()) {
                answer = SignatureCodec.convertDerToRaw(answer, 0, domainParams);
            }
            return answer;
        } catch (SignatureException e) {
            throw new JSAFE_InputException(e.getMessage());
        }
    }

    /**
     * Starts signature generation. This call loads a private key into the
     *      signature operation and may optionally load domain parameters.
     *
     * @param key
     *      The private signature key.
     *
     * @param parameters
     *      If parameters is not {@code null}, they are used when the key
     *      does not carry its own parameters.
     *
     * @param random
     *      The initial random seed.
     *
     * @throws JSAFE_InvalidParameterException
     *               Thrown if there is something wrong with the
     *               {@code parameters} argument.
     *
     * @throws JSAFE_InvalidKeyException
     *               Thrown if the key is null or invalid.
     *
     * @see #signInit(JSAFE_PrivateKey, JSAFE_Parameters, java.security.SecureRandom, JSAFE_Session[])
     * @see #signInit(JSAFE_PrivateKey, java.security.SecureRandom)
     *
     */
    @Deprecated
    public void signInit(JSAFE_PrivateKey key, JSAFE_Parameters parameters, java.security.SecureRandom random)
            throws JSAFE_InvalidKeyException, JSAFE_InvalidParameterException {
        signInit(key, parameters, random, null);
    }

    public void signInit(JSAFE_PrivateKey key, JSAFE_Parameters parameters, java.security.SecureRandom random,
            JSAFE_Session[] sessions)
            throws JSAFE_InvalidKeyException, JSAFE_InvalidParameterException {

        if(key == null){
            throw new JSAFE_InvalidKeyException("key was null");
        }

        if(sessions != null) {
            // Sessions are bound to the key before createSignature, so a PKCS11 key can be found
            // through the same sessions.
            key.initOnDevices(sessions);
        }

        // A null signature means this object was built with deferred creation. It is filled in
        // place on the first init.
        if (signature == null) {
            try {
                createSignature(algorithm, algorithmId, deviceName, provider, sessions, this);
            } catch (JSAFE_UnimplementedException e) {
                throw new JSAFE_InvalidParameterException(e);
            }
        }

        // The previous prepared key is wiped before it is replaced. If preparation then fails,
        // this object still refers to the wiped key.
        if (this.key != null) {
            this.key.clearSensitiveData();
        }

        final PrivateKey prepared = preparePrivateKey(key, parameters);
        try {
            // The prepared key and digest name are pushed to the module first. The mode argument 2
            // is passed as it stands.
            PolicyOperations.applyPrivateKey(2, this.module, prepared);
            PolicyOperations.applyString(2, this.module,
                    this.signatureSpec.getDigestAlgorithm());
            final SecureRandom rand = SecureRandomAdapter.adapt(random);
            final String sigAlg = signatureSpec.getAlgorithmName();
            /* Only DSA and ECDSA keep the random source for signFinal */
            if ("ECDSA".equals(sigAlg) || "DSA".equals(sigAlg)) {
                this.random = rand;
            } else {
                this.random = null;
            }
            this.key = prepared;
            // The key and random are stored before initSign. If initSign throws, the state is not
            // updated, but the new key is kept.
            signature.initSign(prepared, signatureSpec.getSignatureParams(), rand);
            this.state = STATE_SIGN_INIT;

        } catch (InvalidKeyException e) {
            throw new JSAFE_InvalidKeyException(e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_InvalidParameterException(e.getMessage());
        }
    }


    /**
     * Starts signature generation. This call loads a private key into the
     *      signature operation.
     *
     * @param key
     *      The private signature key.
     *
     * @param random
     *      The initial random seed.
     *
     * @throws JSAFE_InvalidUseException
     *               Thrown if the key's parameters are missing or invalid.
     *
     * @throws JSAFE_InvalidKeyException
     *               Thrown if the key is null or invalid.
     *
     * @see #signInit(JSAFE_PrivateKey, JSAFE_Parameters, java.security.SecureRandom, JSAFE_Session[])
     * @see #signInit(JSAFE_PrivateKey, JSAFE_Parameters, java.security.SecureRandom)
     *
     */
    @Deprecated
    public void signInit(JSAFE_PrivateKey key, java.security.SecureRandom random)
        throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
        try {
            // Parameter errors are reported as InvalidUse in this overload, because the caller
            // gave no parameters.
            signInit(key, null, random, null);
        } catch (JSAFE_InvalidParameterException e) {
            throw new JSAFE_InvalidUseException(e.getMessage());
        }
    }

    /**
     * Reinitializes signing for use without resetting key or any other
     *      parameters, such as salt and salt length. The next call to
     *      {@code signUpdate()} will be the beginning of a new signature
     *      operation.
     *
     * @throws JSAFE_InvalidUseException
     *               Thrown if {@code signInit} has not yet been called.
     *
    */
    @Deprecated
    public void signReInit() throws JSAFE_InvalidUseException {
        // Allowed after init, after updates or after a finished signature. Because the state
        // values overlap, a finished verification also passes.
        if (this.state != STATE_SIGN_INIT && this.state != STATE_SIGN_UPDATE && this.state != STATE_SIGNED) {
            throw new JSAFE_InvalidUseException(SIGN_NOT_INIT_MSG);
        }
        signature.reInit(signatureSpec.getSignatureParams());
        this.state = STATE_SIGN_INIT;
    }

    /**
     * Adds input data to the signature calculation operation.
     *
     * @param input
     *      Input data to be added to the signature.
     *
     * @param inputOffset
     *      Beginning of data within
     *      <code>input[]</code>
     *      .
     *
     * @param inputLen
     *      The length of the input data.
     *
     * @throws JSAFE_InputException
     *               Thrown if the input causes the signature operation to fail.
     *
     * @throws JSAFE_InvalidUseException
     *               Thrown if {@code signInit} has not been called.
     *
     */
    @Deprecated
    public void signUpdate(byte[] input, int inputOffset, int inputLen)
        throws JSAFE_InputException, JSAFE_InvalidUseException {
        if (this.state != STATE_SIGN_INIT && this.state != STATE_SIGN_UPDATE) {
            throw new JSAFE_InvalidUseException(SIGN_NOT_INIT_MSG);
        }
        BufferChecks.checkInputRange(input, inputOffset, inputLen);
        try {
            // The state moves to update only after the module accepts the data. A failed update
            // leaves the state unchanged.
            signature.update(input, inputOffset, inputLen);
            this.state = STATE_SIGN_UPDATE;
        } catch (SignatureException e) {
            throw new JSAFE_InputException(e.getMessage());
        }
    }

    /**
     * Completes the verification operation against the supplied signature.
     *
     * @param signature
     *      A signature value to be verified.
     *
     * @param signatureOffset
     *      Beginning of signature within
     *      <code>signature[]</code>
     *      .
     *
     * @param signatureLen
     *      The length of the signature value.
     *
     * @return
     *      Returns {@code true} if signature verification succeeds, else
     *      returns {@code false}. However, an exception may be thrown instead
     *      on certain failures in the signature verification operation.
     *
     * @throws JSAFE_InputException
     *               Thrown if the verification operation fails.
     *
     * @throws JSAFE_InvalidUseException
     *               Thrown if {@code verifyInit} has not been called.
     *
     */
    @Deprecated
    public boolean verifyFinal(byte[] signature, int signatureOffset, int signatureLen)
        throws JSAFE_InputException, JSAFE_InvalidUseException {
        // Because STATE_VERIFIED is also the finished state, verifyFinal can be called again after
        // a completed verification without a re-init.
        if (this.state != STATE_VERIFY_INIT && this.state != STATE_VERIFIED) {
            throw new JSAFE_InvalidUseException(VERIFY_NOT_INIT_MSG);
        }
        BufferChecks.checkInputRange(signature, signatureOffset, signatureLen);
        try {
            final boolean result;
            final byte[] tempSig;
            // A raw signature is detected by its exact length for the domain parameters. Any other
            // length is passed to the module as DER.
            if (signatureSpec.usesRawFormat() && signatureLen == SignatureCodec.getSignatureLength(domainParams)) {
                tempSig = SignatureCodec.convertRawToDer(signature, signatureOffset, signatureLen);
                if (tempSig == null) {
                    // Raw input that cannot be converted counts as a failed check, not an
                    // exception. The state is left unchanged.
                    return false;
                }
                result = this.signature.verify(tempSig, 0, tempSig.length);
            } else {
                result = this.signature.verify(signature, signatureOffset, signatureLen);
            }
            this.state = STATE_VERIFIED;
            return result;
        } catch (SignatureException e) {
            throw new JSAFE_InputException(e.getMessage());
        }
    }

    /**
     * Starts signature verification. This call loads a public key into the
     *      signature operation and may optionally load domain parameters.
     *
     * @param key
     *      The public signature key.
     *
     * @param parameters
     *      If parameters is not {@code null}, they are used when the key
     *      does not carry its own parameters.
     *
     * @throws JSAFE_InvalidParameterException
     *               Thrown if the parameters are missing or invalid.
     *
     * @param random
     *      The initial random seed
     *
     * @see #verifyInit(JSAFE_PublicKey, JSAFE_Parameters, java.security.SecureRandom, JSAFE_Session[])
     * @see #verifyInit(JSAFE_PublicKey, java.security.SecureRandom)
     *
     * @throws JSAFE_InvalidKeyException
     *               Thrown if the key is null or invalid.
     *
     */
    @Deprecated
    public void verifyInit(JSAFE_PublicKey key, JSAFE_Parameters parameters, java.security.SecureRandom random)
            throws JSAFE_InvalidKeyException, JSAFE_InvalidParameterException {
        verifyInit(key, parameters, random, null);
    }

    public void verifyInit(JSAFE_PublicKey key, JSAFE_Parameters parameters, java.security.SecureRandom random,
            JSAFE_Session[] sessions)
            throws JSAFE_InvalidKeyException, JSAFE_InvalidParameterException {

        if (key == null) {
            throw new JSAFE_InvalidKeyException("key was null");
        }

        if(sessions != null) {
            // For verification the sessions are bound with bindSessions. signInit uses
            // initOnDevices.
            key.bindSessions(sessions);
        }

        if (signature == null) {
            try {
                createSignature(algorithm, algorithmId, deviceName, provider, sessions, this);
            } catch (JSAFE_UnimplementedException e) {
                throw new JSAFE_InvalidParameterException(e);
            }
        }

        if (this.key != null) {
            this.key.clearSensitiveData();
        }

        final PublicKey prepared = preparePublicKey(key, parameters);
        try {
            // Verification never uses randomness, so any random source kept from an earlier
            // signInit is dropped.
            this.random = null;
            this.key = prepared;
            signature.initVerify(prepared, signatureSpec.getSignatureParams());
            this.state = STATE_VERIFY_INIT;
        } catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_InvalidParameterException(e.getMessage());
        } catch (InvalidKeyException e) {
            throw new JSAFE_InvalidKeyException(e.getMessage());
        }
    }

    /**
     * Starts signature verification. This call loads a public key into the
     *      signature operation. DSA parameters must be specified in the
     *      key.
     *
     * @param key
     *      The public signature key.
     *
     * @param random
     *      The initial random seed.
     *
     * @throws JSAFE_InvalidUseException
     *               Thrown if the key's parameters are missing or invalid.
     *
     * @throws JSAFE_InvalidKeyException
     *               Thrown if the key is null or invalid.
     *
     * @see #verifyInit(JSAFE_PublicKey, JSAFE_Parameters, java.security.SecureRandom, JSAFE_Session[])
     * @see #verifyInit(JSAFE_PublicKey, JSAFE_Parameters, java.security.SecureRandom)
     *
     */
    @Deprecated
    public void verifyInit(JSAFE_PublicKey key, java.security.SecureRandom random)
        throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
        try {
            verifyInit(key, null, random, null);
        } catch (JSAFE_InvalidParameterException e) {
            throw new JSAFE_InvalidUseException(e.getMessage());
        }
    }

    /**
     * Reinitializes verification for use without resetting key or any other
     *      parameters. The next call to {@code verifyUpdate()} will be the
     *      beginning of a new verification operation.
     *
     * @throws JSAFE_InvalidUseException
     *               Thrown if {@code verifyInit} has not yet been called.
     *
    */
    @Deprecated
    public void verifyReInit() throws JSAFE_InvalidUseException {
        // STATE_FINISHED equals STATE_VERIFIED, so this also accepts an object whose last finished
        // operation was signing.
        if (this.state != STATE_VERIFY_INIT && this.state != STATE_VERIFIED && this.state != STATE_FINISHED) {
            throw new JSAFE_InvalidUseException(VERIFY_NOT_INIT_MSG);
        }
        signature.reInit(signatureSpec.getSignatureParams());
        this.state = STATE_VERIFY_INIT;
    }

    /**
     * Adds input data to the signature verification operation.
     *
     * @param input
     *      Input data to be added to the operation.
     *
     * @param inputOffset
     *      Beginning of data within
     *      <code>input[]</code>
     *      .
     *
     * @param inputLen
     *      The length of the input data.
     *
     * @throws JSAFE_InputException
     *               Thrown if input causes the signature verification operation to
     *               fail with an exception.
     *
     * @throws JSAFE_InvalidUseException
     *               Thrown if {@code verifyInit} has not been called.
     *
     */
    @Deprecated
    public void verifyUpdate(byte[] input, int inputOffset, int inputLen)
        throws JSAFE_InputException, JSAFE_InvalidUseException {
        if (this.state != STATE_VERIFY_INIT && this.state != STATE_VERIFIED) {
            throw new JSAFE_InvalidUseException(VERIFY_NOT_INIT_MSG);
        }

        BufferChecks.checkInputRange(input, inputOffset, inputLen);

        try {
            signature.update(input, inputOffset, inputLen);
            // The state after an update is the same value as after verifyFinal. The two are not
            // told apart.
            this.state = STATE_VERIFIED;
        } catch (SignatureException e) {
            throw new JSAFE_InputException(e.getMessage());
        }
    }

}
