package com.rsa.jsafe;

import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SensitiveData;
import com.rsa.cryptoj.keys.AlgorithmNames;
import com.rsa.cryptoj.keys.CryptoModuleFactory;
import com.rsa.cryptoj.keys.Device;
import com.rsa.cryptoj.keys.FipsContextHolder;
import com.rsa.cryptoj.keys.KeyIdCodec;
import com.rsa.cryptoj.keys.ByteUtil;
import com.rsa.cryptoj.keys.ModuleException;
import com.rsa.cryptoj.keys.PolicyOperations;
import com.rsa.cryptoj.keys.Pkcs8Codec;
import com.rsa.cryptoj.keys.RandomHelper;
import com.rsa.cryptoj.keys.RsaAlgorithmId;
import com.rsa.cryptoj.keys.SecretKeyBer;
import com.rsa.cryptoj.keys.SecretKeyCreator;
import com.rsa.cryptoj.keys.SecurityContext;
import com.rsa.cryptoj.keys.SensitiveDataWiper;
import support.text.format.util.MessageUtils;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Deprecated RSA-family cipher wrapper with a small state machine: an init call sets the init
 * state, the final call sets the final state, and only a reInit call or a new init call makes the
 * object usable again. An instance built for PKCS11 without a session holds only names until an
 * init call fills in the module, cipher and algorithm data.
 */
@Deprecated
public final class JSAFE_AsymmetricCipher extends JSAFE_Object
{
    // Blinding modes.

    /**
	 * Blinding mode: no blinding.
     * See setBlinding(int).
	 */
    public static final int NO_BLINDING = 0;
    
    /**
	 * Blinding mode: blinding.
     * See setBlinding(int).
	 */
    public static final int BLINDING = 1;
    
    /**
	 * Blinding mode: persistent blinding.
     * See setBlinding(int).
	 */
    public static final int PERSISTENT_BLINDING = 2;

    // Error Messages.

    private static final String DECRYPT_NOT_INITIALIZED_MESSAGE
        = "Object not initialized for decryption.";

    /**
     * Both messages are shared by the update, final and reInit checks of their direction, so
     * callers see one text for every out-of-state call.
     */
    private static final String ENCRYPT_NOT_INITIALIZED_MESSAGE
        = "Object not initialized for encryption.";

    // States.

    private static final int ENCRYPT_INIT_STATE = 1;
    /**
     * State 0 means not initialized. Every operation rejects it, and clearSensitiveData returns
     * the object to it.
     */
    private static final int DECRYPT_INIT_STATE = 2;
    /**
     * The final states are set before doFinal runs, so a failed final call still leaves the object
     * needing reInit or a new init.
     */
    private static final int ENCRYPT_FINAL_STATE = 3;
    private static final int DECRYPT_FINAL_STATE = 4;

    // State Data.

    private int state;

    // Instance Data.
    private SensitiveData sensitiveKey;
    /**
     * These three fields are set together, either by the first constructor or by createInstance
     * filling in a deferred instance. While cipher is null they are unset, and the init methods
     * test cipher to decide whether to build them.
     */
    private CryptoModule cryptoModule;
    private Cipher cipher;

    /**
     * Holds the parameters, blinding mode and OAEP settings. Most getters and setters read it
     * directly, so they need a built instance.
     */
    private RsaAlgorithmId algorithmInfo;
    private String algorithmName;
    /**
     * Non-null only when the instance was requested from an encoded algorithm ID. It then takes
     * priority over algorithmName when the algorithm is resolved.
     */
    private byte[] algorithmIdBytes;
    private String deviceName;
    /**
     * Kept so a deferred PKCS11 instance can resolve its module later with the same security
     * context it was requested with.
     */
    private SecurityContext moduleSpec;

    // Constructors.

    private
    JSAFE_AsymmetricCipher (CryptoModule cryptoModule, Cipher cipher, RsaAlgorithmId algorithmInfo)
    {
        // Fully built instance from the device search loop. The name, encoding and device fields
        // stay null here.
        this.cryptoModule = cryptoModule;
        this.cipher = cipher;
        this.algorithmInfo = algorithmInfo;
    }

    /**
     * Deferred instance: it records only what createInstance needs to build the cipher later, when
     * an init method supplies sessions.
     */
    private
    JSAFE_AsymmetricCipher (String algorithmName, byte[] algorithmIdBytes, String deviceName, SecurityContext moduleSpec)
    {
        this.algorithmName = algorithmName;
        this.algorithmIdBytes = algorithmIdBytes;
        this.deviceName = deviceName;
        this.moduleSpec = moduleSpec;
    }

    // Helper Methods.

    private static JSAFE_AsymmetricCipher createInstance (String name, String deviceList,
                                                          SecurityContext moduleSpec, JSAFE_Session sessionList [], JSAFE_AsymmetricCipher rv)
        throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException
    {
        // Name-based lookup, which passes no encoded algorithm ID.
        return createInstance (name, null, deviceList, moduleSpec, sessionList, rv);
    }

    // Attempts to fetch an Algorithm ID and Cipher Engine.

    private static JSAFE_AsymmetricCipher createInstance (String name, byte [] algorithmIdBytes,
                                                          String deviceList, SecurityContext moduleSpec, JSAFE_Session sessionList [], JSAFE_AsymmetricCipher rv)
        throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException
    {
        // Null checks.
        if (algorithmIdBytes == null) {
            // Names are validated only for the name-based path. When an encoding is given, name is
            // null, so validating it here would reject that path.
            JSAFE_Object.checkAlgorithmAndDevice(name, deviceList);
        }
        
        // Check PKCS11 and return if present.
        try {
            // A device list of exactly "PKCS11", in any case, takes the session-based path. A list
            // that only contains PKCS11 among other devices goes to the loop below instead.
            if (deviceList.equalsIgnoreCase ("PKCS11")) {
                // Create return value as necessary.
                JSAFE_AsymmetricCipher v = (rv != null)? rv :
                    new JSAFE_AsymmetricCipher
                        (name, algorithmIdBytes, deviceList, moduleSpec);
                
                // Exit if we don't have an active session.
                if (sessionList == null) {
                    // No session yet: a new shell is returned unchanged. The cipher stays null until
                    // an init method calls back here with its sessions and passes the shell as rv.
                    if (rv != null) {
                        throw new JSAFE_UnimplementedException
                            ("Algorithm not supported on any devices: " + name);
                    }
                    return v;
                }
                
                // Only a single session is supported.
                if (sessionList.length != 1) {
                    // An empty array and an array of two or more sessions are both rejected.
                    throw new JSAFE_UnimplementedException
                        ("Algorithm not supported on any devices: " + name);
                }
                
                // Fetch crypto module and ID.
                CryptoModule cryptoModule = sessionList [0].getCryptoModule();
                // The encoding wins over the name whenever both are present, which matches how the
                // deferred fields are replayed from the init methods.
                RsaAlgorithmId algorithmInfo = (algorithmIdBytes != null)?
                    RsaAlgorithmId.fromBer (cryptoModule, algorithmIdBytes, 0) :
                    RsaAlgorithmId.fromName (cryptoModule, name);
                
                // If module lookup or cipher creation fails, the catches below swallow the error
                // and control falls into the device loop. That loop then throws for the PKCS11
                // entry.
                Cipher cipher = cryptoModule.newAsymmetricCipher 
                    (algorithmInfo.getName());
                
                // Update return value.
                v.cryptoModule = cryptoModule;
                // The name is overwritten on v, so when rv is a shell created from an encoding it
                // still holds null after this.
                v.algorithmName = name;
                v.algorithmInfo = algorithmInfo;
                v.cipher = cipher;
                
                // When rv was passed in, its fields are filled in place, and this return value is
                // ignored by the init callers.
                return v;
            }
        } 
        catch (ModuleException e) {
            // do nothing
        }
        catch (CryptoException e2) {
            // do nothing
        }
        
        // Fetch candidate devices.
        Device [] deviceArray = JSAFE_Object.parseDevices (deviceList);
        
        // Try each device.
        for (Device device : deviceArray) {
            // Throw if PKCS11.
            if (device.equals (Device.PKCS11)) {
                // PKCS11 needs a session. When PKCS11 is reached in a list, the search ends with
                // this error instead of going on to later devices.
                throw new JSAFE_UnimplementedException (MessageUtils.concat ("Algorithm not supported on any devices: ", name));
            }
            
            // Try device.
            try {                
                // Devices are tried in list order. The first one that yields both a module and a
                // cipher wins, and failures only move on to the next entry.
                CryptoModule cryptoModule = CryptoModuleFactory.getModule (moduleSpec, device);
                
                RsaAlgorithmId algorithmInfo = (algorithmIdBytes != null)?
                    RsaAlgorithmId.fromBer (cryptoModule, algorithmIdBytes, 0) :
                    RsaAlgorithmId.fromName (cryptoModule, name);
                
                Cipher cipher = cryptoModule.newAsymmetricCipher (algorithmInfo.getName());

                // This path ignores rv. It is only reached with a null rv, or after a PKCS11
                // attempt whose errors were swallowed.
                return new JSAFE_AsymmetricCipher (cryptoModule, cipher, algorithmInfo);
            } 
            catch (ModuleException e) {
                // do nothing
            }
            catch (CryptoException e2) 
            {
                // do nothing - just try the next device
            }
        } // End for.
        
        // Failure.
        throw new JSAFE_UnimplementedException (MessageUtils.concat ("Algorithm not supported on any devices: ", name));
    }

    // Attempts to fetch an Algorithm ID.

    private static JSAFE_AsymmetricCipher
    createFromEncoding(byte[] algorithmEncoding, int offset, String deviceList, SecurityContext moduleSpec)
        throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException
    {
        // Parse out the offset.
        byte[] encodedAlgorithmID = algorithmEncoding;

        // An offset of 0 uses the caller's array as is, without copying. Any positive offset is
        // validated first and then copied out. For example, a 20-byte array with offset 4 gives
        // the 16 bytes starting at index 4.
        if (offset > 0) {
            // Runs before subArray so that an offset past the end raises a JSAFE error instead of
            // an array error.
            JSAFE_Object.validateOffset(algorithmEncoding, offset);

            // The copy runs to the end of the array. Trailing bytes after the AlgorithmIdentifier
            // are passed on for the BER reader to handle.
            encodedAlgorithmID
                = (ByteUtil.subArray(algorithmEncoding, offset
                                                 , algorithmEncoding.length - offset));
        }

        // Call main path.
        return createInstance
            (null, encodedAlgorithmID, deviceList, moduleSpec, null, null);
    }

    // Validation method.

    private void checkInput(byte[] inBuf, int inOffset, int inLen)
        throws JSAFE_InputException
    {
        // Check for null buffer.
        if (inBuf == null) {
            // Rejects null before any length arithmetic uses inBuf.length.
            throw new JSAFE_InputException ("Input buffer is null.");
        }

        // Check for invalid offset.
        if (inOffset < 0) {
            throw new JSAFE_InputException ("Invalid value for input buffer offset, must be >= 0.");
        }

        // Check for invalid length.
        if (inLen < 0) {
            throw new JSAFE_InputException ("Invalid value for input length, must be >= 0.");
        }
        // Written as a subtraction so that offset plus length cannot overflow. For example, with
        // length 10 and offset 4, at most 6 bytes are allowed. When the offset is past the end,
        // the right side is negative, so even a length of 0 fails.
        if (inLen > inBuf.length - inOffset) {
            // A zero length at offset == inBuf.length passes, which checkOffset relies on.
            throw new JSAFE_InputException ("Invalid value for input length, must not be greater than the number of available bytes.");
        }
    }

    // Validation method.

    private void
    checkBuffers (byte [] rawInput, int offset1, int inLength, byte [] output, int offset2)
        throws JSAFE_InputException
    {
        // Check input.
        checkInput (rawInput, offset1, inLength);
        
        // Check for null output.
        if (output == null) {
            // Output capacity is not checked here. Only null and negative offsets are rejected,
            // and the cipher enforces the available space.
            throw new JSAFE_InputException ("Output buffer is null.");
        }
        
        // Check for bad offset.
        if (offset2 < 0) {
            throw new JSAFE_InputException ("Invalid value for output buffer offset, must be >= 0.");
        }
    }

    // Pass-Through helper.

    private int
    doFinal (byte [] outBuf, int outOffset)
        throws JSAFE_InputException
        , JSAFE_PaddingException
    {
        // Check the offset.
        checkOffset (outBuf, outOffset);
        
        // Pass-through.
        try {
            // BadPaddingException and IllegalBlockSizeException are mapped to JSAFE types so the
            // public final methods declare only JSAFE exceptions.
            return cipher.doFinal (outBuf, outOffset);
        }
        catch (BadPaddingException e) {
            throw new JSAFE_PaddingException(e.getMessage());
        }
        catch (IllegalBlockSizeException e) {
            throw new JSAFE_InputException (e.getMessage());
        }
    }

    // Validation helper.
    
    private void checkOffset (byte [] outBuf, int outOffset) throws JSAFE_InputException
    {
        // Check output.
        checkInput (outBuf, outOffset, 0);
    }

    // Factory Methods.

    /**
     * Get an instance of a JSAFE_AsymmetricCipher which will perform cipher operations 
     * on the device specified by the JSAFE_Session.
     *
     * @param name the cipher algorithm name.
     * @param session the session describing the PKCS #11 device from which to obtain the native object for this JSAFE_Object.
     *
     * @return the resulting JSAFE_AsymmetricCipher instance.
     *
     * @exception JSAFE_InvalidParameterException thrown when the JSAFE_Session does not support the requested algorithm, 
     *                                            or when the native object cannot be obtained.
     * @exception JSAFE_UnimplementedException thrown when the implementation does not exist for the requested algorithm, 
     *                                         or when the requested algorithm is not available on the device specified 
     *                                         by the JSAFE_Session.
     */
    
    @Deprecated
    public static JSAFE_AsymmetricCipher
    getInstance (String name, JSAFE_Session session)
        throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException
    {
        // Wraps the single session in an array because createInstance allows exactly one.
        JSAFE_Session [] s = {session};

        // Forces the PKCS11 path with the default FIPS context.
        return createInstance
            (name, Device.PKCS11.toString(), FipsContextHolder.getContext(), s, null);
    }

    /**
     * Get an instance of a JSAFE_AsymmetricCipher which will perform cipher operations 
     * on the device specified.
     *
     * @param name the cipher algorithm name.
     * @param deviceList the list of devices to search for the given algorithm.
     *
     * @return the resulting JSAFE_AsymmetricCipher instance.
     *
     * @exception JSAFE_InvalidParameterException thrown when the specified device does not 
     *                                            support the requested algorithm, or when the native object cannot be obtained.
     * @exception JSAFE_UnimplementedException thrown when the implementation does not exist for the 
     *                                         requested algorithm, or when the requested algorithm is not availble on the 
     *                                         device specified.
     */

    @Deprecated
    public static JSAFE_AsymmetricCipher
    getInstance (String name, String deviceList)
        throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException
    {
        // Uses the default FIPS context held by FipsContextHolder.
        return createInstance
           (name, deviceList, FipsContextHolder.getContext(), null, null);
    }

    /**
     * Get an instance of a JSAFE_AsymmetricCipher which will perform cipher operations 
     * on the device specified.
     *
     * @param name the cipher algorithm name.
     * @param deviceList the list of devices to search for the given algorithm.
     * @param fipsContext the FIPS 140 context.
     *
     * @return the resulting JSAFE_AsymmetricCipher instance.
     *
     * @exception JSAFE_InvalidParameterException thrown when the specified device does not 
     *                                            support the requested algorithm, or when the native object cannot be obtained.
     * @exception JSAFE_UnimplementedException thrown when the implementation does not exist for the 
     *                                         requested algorithm, or when the requested algorithm is not availble on the 
     *                                         device specified.
     */
    
    @Deprecated
    public static JSAFE_AsymmetricCipher
    getInstance (String name, String deviceList, FIPS140Context fipsContext)
        throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException
    {
        // A null fipsContext fails here, before any device is tried.
        return createInstance
            (name, deviceList, fipsContext.getSecurityContext(), null, null);
    }
    
    /**
     * Get an instance of a JSAFE_AsymmetricCipher which will perform cipher operations 
     * on the device specified.
     *
     * @param derEncoding the DER encoding of the ASN.1 AlgorithmIdentifier for the cipher algorithm.
     * @param offset a starting offset into encoding from which the DER encoding will be read.
     * @param deviceList the list of devices to search for the given algorithm.
     *
     * @return the resulting JSAFE_AsymmetricCipher instance.
     *
     * @exception JSAFE_InvalidParameterException thrown when the specified device does not 
     *                                            support the requested algorithm, or when the native object cannot be obtained.
     * @exception JSAFE_UnimplementedException thrown when the implementation does not exist for the 
     *                                         requested algorithm, or when the requested algorithm is not availble on the 
     *                                         device specified.
     */
    
    @Deprecated
    public static JSAFE_AsymmetricCipher
    getInstance (byte [] derEncoding, int offset, String deviceList)
        throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException
    {
        // Uses the default FIPS context held by FipsContextHolder.
        return createFromEncoding
            (derEncoding, offset, deviceList, FipsContextHolder.getContext());
    }
    
    /**
     * Get an instance of a JSAFE_AsymmetricCipher which will perform cipher operations 
     * on the device specified.
     *
     * @param derEncoding the DER encoding of the ASN.1 AlgorithmIdentifier for the cipher algorithm.
     * @param offset a starting offset into encoding from which the DER encoding will be read.
     * @param deviceList the list of devices to search for the given algorithm.
     * @param fipsContext the FIPS 140 context.
     *
     * @return the resulting JSAFE_AsymmetricCipher instance.
     *
     * @exception JSAFE_InvalidParameterException thrown when the specified device does not 
     *                                            support the requested algorithm, or when the native object cannot be obtained.
     * @exception JSAFE_UnimplementedException thrown when the implementation does not exist for the 
     *                                         requested algorithm, or when the requested algorithm is not availble on the 
     *                                         device specified.
     */
    
    @Deprecated
    public static JSAFE_AsymmetricCipher
    getInstance (byte [] derEncoding, int offset, String deviceList, FIPS140Context fipsContext)
        throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException
    {
        // The encoding is resolved against the security context of the given FIPS context.
        return createFromEncoding
                (derEncoding, offset, deviceList, fipsContext.getSecurityContext());
    }

    // Utility Methods.

    /**
     * Skip to the next BER encoding.
     *
     * @param encrypted byte array containing the BER data.
     * @param offset offset into the byte array where this key starts.
     *
     * @return the next offset.
     *
     * @exception JSAFE_UnimplementedException thrown when the encoding is not recognized.
     */

    @Deprecated
    public static int
    getNextBEROffset (byte [] encrypted, int offset)
        throws JSAFE_UnimplementedException
    {
        try {
            // A parse failure is reported as unimplemented, with the ASN.1 message kept in
            // parentheses.
            return AlgorithmID.findNextOffset (encrypted, offset, 2);
        }
        catch (ASN_Exception e) {
            throw new JSAFE_UnimplementedException
                (MessageUtils.finish(e, MessageUtils.builder("Could not read BER data.("), ")"));
        }
    }

    // Cipher Methods.

    /**
     * Clear all sensitive data associated with this object.
     */
    
    @Override
    @Deprecated
    public void clearSensitiveData()
    {
        // Resetting state first makes every later operation fail until a fresh init, even if the
        // wipes below throw.
        state = 0;
        
        if (cipher != null) {
            cipher.clearSensitiveData();
        }
        
        if (algorithmInfo != null) {
            // Clears any blinding data held by the algorithm, so persistent blinding starts over.
            algorithmInfo.resetBlinding();
        }
        
        // Only the imported key copy held by this object is wiped. The caller's key object is left
        // alone.
        SensitiveDataWiper.clearSensitive (sensitiveKey);
    }

    /**
     * Duplicate this object.
     */

    @Override
    @Deprecated
    public Object
    clone()
        throws CloneNotSupportedException
    {   
        // super.clone copies field references, so cryptoModule, sensitiveKey and state are shared
        // with the original. Only the cipher and the algorithm info are duplicated.
        JSAFE_AsymmetricCipher clone = (JSAFE_AsymmetricCipher) super.clone();
        clone.cipher = (Cipher) ByteUtil.duplicate (cipher);
        clone.algorithmInfo = (RsaAlgorithmId) algorithmInfo.clone();

        return clone;
    }

    /**
     * Finish decrypting a multiple-part message.
     *
     * @param outputBuffer output buffer for decrypted plaintext data.
     * @param outBufOff start offset in output buffer for decrypted plaintext data.
     *
     * @return the number of bytes of plaintext placed into the output buffer.
     *
     * @exception JSAFE_InputException thrown if the input, or output buffer is null or 
     *                                if the output buffer is too small to hold the returned data.
     * @exception JSAFE_InvalidUseException thrown if this method was called before 
     *                                      successfully calling a decryptInit() method.
     * @exception JSAFE_PaddingException thrown if the input data does not end with the expected padding value.
     */

    @Deprecated
    public int decryptFinal (byte [] outputBuffer, int outBufOff)
        throws JSAFE_InputException
             , JSAFE_InvalidUseException
             , JSAFE_PaddingException
    {
        // Check for bad state.
        if (state != DECRYPT_INIT_STATE) {
            // Final is only allowed straight after init or reInit. A second final call, or one
            // after a failure, needs decryptReInit first.
            throw new JSAFE_InvalidUseException(DECRYPT_NOT_INITIALIZED_MESSAGE);
        }
        
        // Update state.
        state = DECRYPT_FINAL_STATE;
        
        // Return result.
        return doFinal (outputBuffer, outBufOff);
    }

    /**
     * Finish decrypting a multiple-part message.
     *
     * @return the decrypted plaintext data.
     *
     * @exception JSAFE_InputException thrown if the output buffer is too small to hold the returned data.
     * @exception JSAFE_InvalidUseException thrown if this method was called before 
     *                                      successfully calling a decryptInit() method.
     * @exception JSAFE_PaddingException thrown if the input data does not end with the expected padding value.
     */
    
    @Deprecated
    public byte []
    decryptFinal()
        throws JSAFE_InputException
             , JSAFE_InvalidUseException
             , JSAFE_PaddingException
    {
        // Sized for zero further input, so the buffer holds whatever the cipher still has pending.
        byte [] output = new byte [getOutputBufferSize (0)];
        
        // Copies out only the bytes actually produced.
        return ByteUtil.truncate
            (decryptFinal (output, 0), output);
    }

    /**
     * Prepare the cipher object to decrypt using the specified key.
     *
     * @param rsaKey the RSA private key to decrypt with.
     *
     * @exception JSAFE_InvalidKeyException thrown if the requested key type is not appropriate for the current cipher.
     * @exception JSAFE_InvalidUseException thrown if the requested key cannot be automatically 
     *                                      converted to a key compatible with this cipher.
     */
    
    public void
    decryptInit (JSAFE_PrivateKey rsaKey)
        throws JSAFE_InvalidKeyException
             , JSAFE_InvalidUseException
    {
        // No sessions, so the key and any deferred PKCS11 instance are used as they are.
        decryptInit (rsaKey, null);
    }

    /**
     * Prepare the cipher object to decrypt using the specified key.
     *
     * @param rsaKey the RSA private key to decrypt with.
     * @param sessionList the JSAFE_Session or JSAFE_Sessions that dictate the PKCS #11 device to use.
     *
     * @exception JSAFE_InvalidKeyException thrown if the requested key type is not appropriate for the current cipher.
     * @exception JSAFE_InvalidUseException thrown if the requested key cannot be automatically 
     *                                      converted to a key compatible with this cipher.
     */
    
    @Deprecated
    public void decryptInit (JSAFE_PrivateKey rsaKey, JSAFE_Session [] sessionList)
        throws JSAFE_InvalidKeyException
             , JSAFE_InvalidUseException
    {
        // Sessions are bound to the key before the cipher is built, so both are tied to the same
        // device sessions.
        if (sessionList != null) {
            rsaKey.initOnDevices (sessionList);
        }
        
        // Only a deferred PKCS11 shell has no cipher. For that shell, this is the first point
        // where sessions are available to build one.
        if (cipher == null) {
            try {
                createInstance (algorithmName, algorithmIdBytes, deviceName, moduleSpec, sessionList, this);
            }
            catch (JSAFE_UnimplementedException e) {
                // Factory errors are rethrown as invalid use, because at this point the problem is
                // how the object is being used.
                throw new JSAFE_InvalidUseException (e);
            }
            catch (JSAFE_InvalidParameterException e) {
                throw new JSAFE_InvalidUseException (e);
            }
        }
        
        // Any earlier imported key is wiped before it is replaced, so a re-init never leaves an
        // old copy behind.
        SensitiveDataWiper.clearSensitive (sensitiveKey);
        
        try {
            // importKey may return null. In that case the caller's key is used directly, and
            // nothing is left for clearSensitiveData to wipe.
            PrivateKey key = rsaKey.getJavaPrivateKey();
            sensitiveKey = KeyIdCodec.toModuleKey (key, cryptoModule);
            if (sensitiveKey != null)
                key = (PrivateKey)sensitiveKey;
            
            // Mode 2: decryption.
            cipher.init (2, key,
                    algorithmInfo.getParams(), null);
        }
        catch (InvalidAlgorithmParameterException e) {
            // On any failure, state keeps its prior value, so a failed re-init leaves a previously
            // working object in its old mode.
            throw new JSAFE_InvalidUseException (e.getMessage());
        }
        catch (InvalidKeyException e) 
        {
            throw new JSAFE_InvalidKeyException(e.getMessage());
        }
        
        // Set the state.
        state = DECRYPT_INIT_STATE;
    }

    /**
     * Prepare the cipher object to decrypt using the specified key.
     *
     * @param rsaKey the RSA public key to decrypt with.
     *
     * @exception JSAFE_InvalidKeyException thrown if the requested key type is not appropriate for the current cipher.
     * @exception JSAFE_InvalidUseException thrown if the requested key cannot be automatically 
     *                                      converted to a key compatible with this cipher.
     */
    
    @Deprecated
    public void
    decryptInit (JSAFE_PublicKey rsaKey)
        throws JSAFE_InvalidKeyException
             , JSAFE_InvalidUseException
    {
        // No sessions, so this public-key decryption uses the default device handling.
        decryptInit (rsaKey, null);
    }

    /**
     * Prepare the cipher object to decrypt using the specified key.
     *
     * @param rsaKey the RSA public key to decrypt with.
     * @param sessionList the JSAFE_Session or JSAFE_Sessions that dictate the PKCS #11 device to use.
     *
     * @exception JSAFE_InvalidKeyException thrown if the requested key type is not appropriate for the current cipher.
     * @exception JSAFE_InvalidUseException thrown if the requested key cannot be automatically 
     *                                      converted to a key compatible with this cipher.
     */
    
    @Deprecated
    public void
    decryptInit (JSAFE_PublicKey rsaKey, JSAFE_Session sessionList [])
        throws JSAFE_InvalidKeyException
             , JSAFE_InvalidUseException
    {
        if (sessionList != null) {
            // Public keys bind sessions, while private keys call initOnDevices.
            rsaKey.bindSessions (sessionList);
        }
        
        if (cipher == null) {
            try {
                createInstance
                    (algorithmName, algorithmIdBytes, deviceName, moduleSpec, sessionList, this);
            }
            catch (JSAFE_UnimplementedException e) {
                throw new JSAFE_InvalidUseException (e);
            }
            catch (JSAFE_InvalidParameterException e) {
                throw new JSAFE_InvalidUseException (e);
            }
        }
        
        SensitiveDataWiper.clearSensitive (sensitiveKey);
        
        try {
            PublicKey key = rsaKey.getPublicKey();
            // As with private keys, a null import result falls back to the caller's key object.
            sensitiveKey = KeyIdCodec.toModuleKey (key, cryptoModule);
            if (sensitiveKey != null)
                key = (PublicKey)sensitiveKey;
            // Mode 2: decryption.
            cipher.init (2, key, algorithmInfo.getParams(), null);
        }
        catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_InvalidUseException (e.getMessage());
        }
        catch (InvalidKeyException e)
        {
            throw new JSAFE_InvalidKeyException (e.getMessage());
        }
        
        // Set the state.
        state = DECRYPT_INIT_STATE;
    }

    /**
     * Reinitialize the object to decrypt with the current key.
     *
     * @exception JSAFE_InvalidUseException thrown if this method was called before 
     *                                      successfully calling a decryptInit() method.
     */
    
    @Deprecated
    public void decryptReInit()
        throws JSAFE_InvalidUseException
    {
        // ReInit is allowed after init or after final, but only within the same direction.
        if (state != DECRYPT_INIT_STATE && state != DECRYPT_FINAL_STATE) {
            throw new JSAFE_InvalidUseException(DECRYPT_NOT_INITIALIZED_MESSAGE);
        }
        
        // Resets the cipher with the current parameters and reuses the key from the last init.
        cipher.reInit(algorithmInfo.getParams());
        state = DECRYPT_INIT_STATE;
    }

    /**
     * Decrypt a multiple-part message.
     *
     * @param inputBuf input buffer containing encrypted data.
     * @param inBuffOff start offset in input buffer for the encrypted data.
     * @param inLen length in input buffer containing encrypted data.
     * @param outputBuffer output buffer for decrypted plaintext data.
     * @param outBuffOff start offset in output buffer for decrypted plaintext data.
     *
     * @exception JSAFE_InputException invalid input or output buffer.
     * @exception JSAFE_InvalidUseException thrown if this method was called before 
     *                                      successfully calling a decryptInit() method.
     *
     * @return the number of bytes of plaintext placed into outputBuffer.
     */
    
    @Deprecated
    public int decryptUpdate (byte [] inputBuf, int inBuffOff, int inLen, byte [] outputBuffer, int outBuffOff)
        throws JSAFE_InputException
             , JSAFE_InvalidUseException
    {        
        // Buffers are checked before state, so a bad buffer gives an input error even when the
        // object is not initialized.
        checkBuffers (inputBuf, inBuffOff, inLen, outputBuffer, outBuffOff);
        
        // Check for bad state.
        if (state != DECRYPT_INIT_STATE) {
            throw new JSAFE_InvalidUseException(DECRYPT_NOT_INITIALIZED_MESSAGE);
        }
        
        // Pass-through.
        try {
            // Maps the cipher's IllegalStateException to the JSAFE invalid-use error.
            return cipher.update (inputBuf, inBuffOff, inLen, outputBuffer, outBuffOff);
        }
        catch (IllegalStateException e) {
            throw new JSAFE_InvalidUseException (e.getMessage());
        }
    }

    /**
     * Decrypt a multiple-part message.
     *
     * @param inputBuf input buffer containing encrypted data.
     * @param inBuffOff start offset in input buffer for the encrypted data.
     * @param inLen length in input buffer containing encrypted data.
     *
     * @return the plaintext data.
     *
     * @exception JSAFE_InputException invalid input or output buffer.
     * @exception JSAFE_InvalidUseException thrown if this method was called before 
     *                                      successfully calling a decryptInit() method.
     */

    @Deprecated
    public byte []
    decryptUpdate (byte [] inputBuf, int inBuffOff, int inLen)
        throws JSAFE_InputException
             , JSAFE_InvalidUseException
    {
        // Input is checked before sizing the buffer, so a negative length fails with a JSAFE error
        // instead of an allocation error.
        checkInput(inputBuf, inBuffOff, inLen);

        // Sized for the worst case. The result is trimmed to what decryptUpdate writes.
        byte [] output = new byte [getOutputBufferSize (inLen)];
        
        return ByteUtil.truncate
            (decryptUpdate (inputBuf, inBuffOff, inLen, output, 0), output);
    }

    /**
     * Finish encrypting a multiple-part message.
     *
     * @param outputBuffer output buffer for encrypted data.
     * @param outBufOff start offset in output buffer for encrypted data.
     *
     * @return the number of bytes of data placed into the output buffer.
     *
     * @exception JSAFE_InputException thrown if the input, or output buffer is null or 
     *                                 if the output buffer is too small to hold the returned data.
     * @exception JSAFE_InvalidUseException thrown if this method was called before 
     *                                      successfully calling an encryptInit() method.
     * @exception JSAFE_PaddingException value supplied for parameter padding is invalid.
     */

    @Deprecated
    public int
    encryptFinal (byte [] outputBuffer, int outBufOff)
        throws JSAFE_InputException
             , JSAFE_InvalidUseException
             , JSAFE_PaddingException
    {        
        // Final is only allowed straight after init or reInit. After final, encryptReInit is
        // needed.
        if (state != ENCRYPT_INIT_STATE) {
            throw new JSAFE_InvalidUseException(ENCRYPT_NOT_INITIALIZED_MESSAGE);
        }
        
        // Update the state.
        state = ENCRYPT_FINAL_STATE;
        
        // Return the result.
        return doFinal (outputBuffer, outBufOff);
    }

    /**
     * Finish encrypting a multiple-part message.
     *
     * @return the encrypted data.
     *
     * @exception JSAFE_InputException thrown if the input, or output buffer is null.
     * @exception JSAFE_InvalidUseException thrown if this method was called before 
     *                                      successfully calling an encryptInit() method.
     * @exception JSAFE_PaddingException value supplied for parameter padding is invalid.
     */
    
    @Deprecated
    public byte []
    encryptFinal()
        throws JSAFE_InputException
             , JSAFE_InvalidUseException
             , JSAFE_PaddingException
    {
        // Same size as getOutputBufferSize(0), read directly from the cipher.
        byte [] buffer = new byte [cipher.getOutputSize (0)];
        
        return ByteUtil.truncate
            (encryptFinal (buffer, 0), buffer);
    }

    /**
     * Prepare the cipher object to encrypt using the specified key.
     *
     * @param rsaKey the RSA private key to encrypt with.
     *
     * @exception JSAFE_InvalidKeyException thrown if the requested key type is 
     *                                      not appropriate for the current cipher.
     * @exception JSAFE_InvalidUseException thrown if the key cannot be used with the given cipher.
     */
    
    @Deprecated
    public void
    encryptInit (JSAFE_PrivateKey rsaKey)
        throws JSAFE_InvalidKeyException
             , JSAFE_InvalidUseException
    {
        // A null random is passed to the adapter below.
        encryptInit (rsaKey, null);
    }

    /**
     * Prepare the cipher object to use the given key.
     *
     * @param rsaKey the RSA private key to encrypt with.
     * @param random the random number generator to use.
     *
     * @exception JSAFE_InvalidKeyException thrown if the requested key type is not 
     *                                      appropriate for the current cipher.
     * @exception JSAFE_InvalidUseException keys cannot be used with the given cipher.
     */
    
    @Deprecated
    public void
    encryptInit (JSAFE_PrivateKey rsaKey, SecureRandom random)
        throws JSAFE_InvalidKeyException
             , JSAFE_InvalidUseException
    {
        // No sessions are bound.
        encryptInit (rsaKey, random, null);
    }

    /**
     * Prepare the cipher object to use the given key.
     *
     * @param rsaKey the RSA private key to encrypt with.
     * @param random the random number generator to use.
     * @param sessionList the JSAFE_Session or JSAFE_Sessions that dictate the PKCS #11 device to use.
     *
     * @exception JSAFE_InvalidKeyException thrown if the requested key type is not appropriate for the current cipher.
     * @exception JSAFE_InvalidUseException the key cannot be used with the given cipher.
     */
    
    @Deprecated
    public void
    encryptInit (JSAFE_PrivateKey rsaKey, SecureRandom random, JSAFE_Session [] sessionList)
        throws JSAFE_InvalidKeyException
             , JSAFE_InvalidUseException
    {
        if (sessionList != null) {
            // Sessions are bound to the key before the cipher is built, so both are tied to the
            // same device sessions.
            rsaKey.initOnDevices (sessionList);
        }
        
        // A deferred PKCS11 shell gets its cipher here, using the given sessions.
        if (cipher == null) {
            try {
                createInstance (algorithmName, algorithmIdBytes, deviceName, moduleSpec, sessionList, this);
            }
            catch (JSAFE_UnimplementedException e) {
                throw new JSAFE_InvalidUseException (e);
            }
            catch (JSAFE_InvalidParameterException e) {
                throw new JSAFE_InvalidUseException (e);
            }
        }
        
        // Any earlier imported key is wiped before it is replaced.
        SensitiveDataWiper.clearSensitive (sensitiveKey);
        
        try {
            PrivateKey key = rsaKey.getJavaPrivateKey();
            sensitiveKey = KeyIdCodec.toModuleKey (key, cryptoModule);
            if (sensitiveKey != null)
                key = (PrivateKey)sensitiveKey;
            // The key is applied to the module before cipher.init, so init sees a key the module
            // has already accepted.
            PolicyOperations.applyPrivateKey (3, cryptoModule, key);
            // Mode 1: encryption.
            cipher.init (1, key, algorithmInfo.getParams(), SecureRandomAdapter.adapt (random));
        }
        catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_InvalidUseException (e.getMessage());
        }
        catch (InvalidKeyException e) 
        {
            throw new JSAFE_InvalidKeyException (e.getMessage());
        }
        
        // Set the state.
        state = ENCRYPT_INIT_STATE;
    }

    /**
     * Prepare the cipher object to encrypt using the specified key.
     *
     * @param rsaKey the RSA public key to encrypt with.
     *
     * @exception JSAFE_InvalidKeyException thrown if the requested key type is not 
     *                                      appropriate for the current cipher.
     * @exception JSAFE_InvalidUseException the key cannot be used with the given cipher.
     */
    
    @Deprecated
    public void
    encryptInit (JSAFE_PublicKey rsaKey)
        throws JSAFE_InvalidKeyException
             , JSAFE_InvalidUseException
    {
        encryptInit (rsaKey, null);
    }

    /**
     * Prepare the cipher object to encrypt using the specified key.
     *
     * @param rsaKey the RSA public key to encrypt with.
     * @param random the random number generator to use.
     *
     * @exception JSAFE_InvalidKeyException thrown if the requested key type is not 
     *                                      appropriate for the current cipher.
     * @exception JSAFE_InvalidUseException the key cannot be used with the given cipher.
     */
    
    @Deprecated
    public void
    encryptInit (JSAFE_PublicKey rsaKey, SecureRandom random)
        throws JSAFE_InvalidKeyException
             , JSAFE_InvalidUseException
    {
        encryptInit (rsaKey, random, null);
    }

    /**
     * Prepare the cipher object to encrypt using the specified key.
     *
     * @param rsaKey the RSA public key to encrypt with.
     * @param random the random number generator to use.
     * @param sessionList the JSAFE_Session or JSAFE_Sessions that dictate the 
     *                    PKCS #11 device to use.
     *
     * @exception JSAFE_InvalidKeyException thrown if the requested key type is not 
     *                                      appropriate for the current cipher.
     * @exception JSAFE_InvalidUseException the key cannot be used with the given cipher.
     */
    
    @Deprecated
    public void
    encryptInit (JSAFE_PublicKey rsaKey, SecureRandom random, JSAFE_Session sessionList [])
        throws JSAFE_InvalidKeyException
             , JSAFE_InvalidUseException
    {
        // Bind sessions.
        if (sessionList != null) {
            // Sessions are bound before the deferred cipher is built.
            rsaKey.bindSessions (sessionList);
        }
        
        // Only a deferred PKCS11 shell reaches the factory here.
        if (cipher == null) {
            try {
                createInstance
                    (algorithmName, algorithmIdBytes, deviceName, moduleSpec, sessionList, this);
            }
            catch (JSAFE_UnimplementedException e) {
                throw new JSAFE_InvalidUseException (e);
            }
            catch (JSAFE_InvalidParameterException e) {
                throw new JSAFE_InvalidUseException (e);
            }
        }
        
        // The previous imported key is wiped before a new one is imported.
        SensitiveDataWiper.clearSensitive (sensitiveKey);
        
        try {
            PublicKey key = rsaKey.getPublicKey();
            sensitiveKey = KeyIdCodec.toModuleKey (key, cryptoModule);
            if (sensitiveKey != null)
                key = (PublicKey)sensitiveKey;
            // Runs after the import, so the key the module receives is the imported one when there
            // is one.
            PolicyOperations.applyPublicKey (3, cryptoModule, key);
            
            // Adapted once, so the same object is both checked and passed to init.
            com.rsa.crypto.SecureRandom rsaRandom = SecureRandomAdapter.adapt (random);
            // Only algorithms whose base name starts with "ECIES" have their random source checked
            // before init.
            if( algorithmInfo.getBaseName().startsWith( "ECIES" ) )
                RandomHelper.check( rsaRandom );
            // Mode 1: encryption.
            cipher.init (1, key, algorithmInfo.getParams(), rsaRandom);
        } 
        catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_InvalidUseException (e.getMessage());
        }
        catch (InvalidKeyException e) 
        {
            throw new JSAFE_InvalidKeyException (e.getMessage());
        }
        
        // Set the state.
        state = ENCRYPT_INIT_STATE;
    }

    /**
     * Reinitialize the object to encrypt with the current key.
     *
     * @exception JSAFE_InvalidUseException thrown if this method was called before 
     *                                      successfully calling an encryptInit() method.
     */

    @Deprecated
    public void
    encryptReInit()
        throws JSAFE_InvalidUseException
    {
        // ReInit is allowed after encrypt init or encrypt final, and never after a decrypt init.
        if (state != ENCRYPT_INIT_STATE && state != ENCRYPT_FINAL_STATE) {
            throw new JSAFE_InvalidUseException(ENCRYPT_NOT_INITIALIZED_MESSAGE);
        }
        
        // Resets with the current parameters, so parameter changes made since the last init take
        // effect here.
        cipher.reInit (algorithmInfo.getParams());
        state = ENCRYPT_INIT_STATE;
    }

    /**
     * Encrypt a multiple-part message.
     *
     * @param inputBuf input buffer containing plaintext data.
     * @param inBuffOff start offset in input buffer for the plaintext data.
     * @param inLen length in input buffer containing plaintext data.
     * @param outputBuffer output buffer for encrypted data.
     * @param outBuffOff start offset in output buffer for encrypted data.
     *
     * @return the number of bytes of encrypted data placed into outputBuffer.
     *
     * @exception JSAFE_InputException invalid input or output buffer.
     * @exception JSAFE_InvalidUseException thrown if this method was called before 
     *                                      successfully calling an encryptInit() method.
     */
    
    @Deprecated
    public int encryptUpdate (byte [] inputBuf, int inBuffOff, int inLen, byte [] outputBuffer, int outBuffOff)
        throws JSAFE_InputException
             , JSAFE_InvalidUseException
    {        
        // Check input.
        checkBuffers (inputBuf, inBuffOff, inLen, outputBuffer, outBuffOff);
        
        // Check for bad state.
        if (state != ENCRYPT_INIT_STATE) {
            throw new JSAFE_InvalidUseException(ENCRYPT_NOT_INITIALIZED_MESSAGE);
        }
        
        // Pass-through.
        try {
            // Encryption update maps both cipher errors to input errors, while decryptUpdate maps
            // IllegalStateException instead.
            return cipher.update (inputBuf, inBuffOff, inLen, outputBuffer, outBuffOff);
        }
        catch (IllegalBlockSizeException e) {
            throw new JSAFE_InputException(e.getMessage());
        }
        catch (BadPaddingException e) {
            throw new JSAFE_InputException(e.getMessage());
        }
    }

    /**
     * Encrypt a multiple-part message.
     *
     * @param inputBuf input buffer containing plaintext data.
     * @param inBuffOff start offset in input buffer for the plaintext data.
     * @param inLen length in input buffer containing plaintext data.
     *
     * @return the encrypted data.
     *
     * @exception JSAFE_InputException thrown if the output buffer is too small to hold the returned data.
     * @exception JSAFE_InvalidUseException thrown if this method was called before 
     *                                      successfully calling an encryptInit() method.
     */

    @Deprecated
    public byte []
    encryptUpdate (byte [] inputBuf, int inBuffOff, int inLen)
        throws JSAFE_InputException
             , JSAFE_InvalidUseException
    {
        // Input is checked before sizing, so a negative length is rejected before allocation.
        checkInput (inputBuf, inBuffOff, inLen);

        // Sized by the cipher. The result is trimmed to the bytes written.
        byte [] output = new byte [cipher.getOutputSize (inLen)];
        
        return ByteUtil.truncate
            (encryptUpdate (inputBuf, inBuffOff, inLen, output, 0), output);
    }

    // Get / Set Methods.

    /**
     * Get the algorithm parameters.
     *
     * @return an integer array containing the algorithm parameters.
     *
     * @see #setAlgorithmParameters(int [] algorithmParameters)
     */
    
    @Deprecated
    public int []
    getAlgorithmParameters ()
    {
        // Reads from the algorithm info, so this fails on a PKCS11 shell that has not been
        // initialized.
        return algorithmInfo.getSharedDataInts();
    }

    /**
     * Get an empty key pair to use with this cipher.
     *
     * @return a blank key pair.
     */

    @Deprecated
    public JSAFE_KeyPair getBlankKeyPair()
    {        
        // Pass-through.
        return JSAFE_KeyPair.create (cryptoModule, AlgorithmNames.passThrough(algorithmInfo.getKeyAlgorithm()));
    }

    /**
     * Returns the current blinding mode.
     *
     * @return the blinding mode.
     *
     * @see #BLINDING
     * @see #NO_BLINDING
     * @see #PERSISTENT_BLINDING
     * @see #setBlinding(int mode)
     */
    
    @Deprecated
    public int getBlinding()
    {
        // The mode lives in the algorithm info, so clones keep separate modes.
        return algorithmInfo.getBlinding();
    }

    /**
     * Get the DER-encoded algorithm ID.
     *
     * @return a new byte array containing the DER-encoded algorithm ID.
     *
     * @exception JSAFE_UnimplementedException if generating the DER-encoded algorithm ID is not supported.
     */
    
    @Deprecated
    public byte []
    getDERAlgorithmID()
        throws JSAFE_UnimplementedException
    {
        // Needs a built instance. wrapSecretKey calls this for its BER output.
        return algorithmInfo.getDerEncoding();
    }

    /**
     * Get the the actual device on which this operation is currently being performed.
     *
     * @return the name of the device on which this operation is currently being performed.
     */

    @Deprecated
    public String getDevice()
    {        
        // Reports the module's device, which may differ from the requested list after the device
        // search.
        return cryptoModule.getDeviceType();
    }

    /**
     * Get the actual device on which this operation is currently being performed.
     *
     * @return one device name per part of this operation; if the operation is not yet set up,
     *         two entries holding the requested device list.
     */

    @Deprecated
    public String [] getDeviceList()
    {
        // Check for null.
        if (algorithmInfo == null) {
            // Before setup there is no part count, so the requested list is returned twice.
            String [] array = new String [2];
            array [0] = array[1] = deviceName;
            
            return array;
        }
        
        // Create return value.
        String [] deviceList = new String [algorithmInfo.getPartCount()];
        
        // Fill.
        Arrays.fill (deviceList, getDevice());
        
        // After setup, every part reports the same single device.
        return deviceList;
    }

    /**
     * Get the cipher algorithm name.
     *
     * @return the cipher algorithm name.
     */

    public String getEncryptionAlgorithm()
    {        
        // wrapSecretKey and the ECIES check in encryptInit rely on this base name.
        return algorithmInfo.getBaseName();
    }

    /**
     * Get the cipher engine's requested input block size.
     *
     * @return the cipher engine's requested input block size.
     *
     * @see #getOutputBlockSize()
     */
    
    @Deprecated
    public int getInputBlockSize()
    {        
        // Input and output block sizes both come from the same cipher value.
        return cipher.getBlockSize();
    }

    /**
     * Get the cipher engine's allowable maximum input buffer length for encrypting.
     *
     * @return the cipher engine's allowable maximum input length for encrypting.
     */
    
    @Deprecated
    public int getMaxInputLen()
    {
        // Passed straight through from the cipher.
        return cipher.getMaxInputLen();
    }

    /**
     * Get the value of the digest algorithm used during OAEP padding.
     *
     * @return the value of the digest algorithm used during OAEP padding.
     *
     * @see #setOAEPParameters(byte[] pSpecified, int offset, int length)
     */

    @Deprecated
    public String getOAEPDigestAlgorithm()
    {        
        // Each of these OAEP getters reads the algorithm info and needs a built instance.
        return algorithmInfo.getHashName();
    }

    /**
     * Get the value of the mask generating function used during OAEP padding.
     *
     * @return the value of the mask generating function used during OAEP padding.
     *
     * @see #setOAEPParameters(byte[] pSpecified, int offset, int length)
     */
    
    @Deprecated
    public String getOAEPMaskGeneratingFunction()
    {        
        return algorithmInfo.getMgfName();
    }

    /**
     * Get the value of the mask underlying algorithm used during OAEP padding.
     *
     * @return the value of the mask underlying algorithm used during OAEP padding.
     *
     * @see #setOAEPParameters(byte[] pSpecified, int offset, int length)
     */
    
    @Deprecated
    public String getOAEPMaskUnderlyingAlgorithm()
    {        
        return algorithmInfo.getMgfHashName();
    }

    /**
     * Get the value of the parameter source used during OAEP padding.
     *
     * @return the value of the parameter source used during OAEP padding.
     *
     * @see #setOAEPParameters(byte [] pSpecified, int offset, int length)
     */
    
    @Deprecated
    public String getOAEPParameterSource()
    {        
        return algorithmInfo.getPSourceName();
    }

    /**
     * Get the value of the pSpecified parameter used during OAEP padding.
     *
     * @return the value of the pSpecified parameter used during OAEP padding.
     *
     * @see #setOAEPParameters(byte[] pSpecified, int offset, int length)
     */
    
    @Deprecated
    public byte [] getOAEPParameters()
    {        
        return algorithmInfo.getPSpecified();
    }

    /**
     * Get the cipher engine's output block size.
     *
     * @return the cipher engine's output block size.
     *
     * @see #getInputBlockSize()
     */
    
    @Deprecated
    public int getOutputBlockSize()
    {        
        // Same value as getInputBlockSize.
        return cipher.getBlockSize();
    }

    /**
     * Obtain the required buffer size for both encryption or decryption.
     *
     * @param inLength the length of data input for either encryption or decryption.
     *
     * @return the minimum length required for the output buffer of encryptUpdate() or decryptUpdate().
     */
    
    @Deprecated
    public int getOutputBufferSize(int inLength)
    {        
        // Also used to size the buffers for wrap, unwrap and the array-returning methods.
        return cipher.getOutputSize (inLength);
    }

    /**
     * Get the list of extra padding scheme parameters being used.
     *
     * @return a list of extra padding scheme parameters.
     */
    
    @Deprecated
    public int []
    getPaddingParameters()
    {
        // Returned as stored in the algorithm info.
        return algorithmInfo.getExtraInts();
    }

    /**
     * Get the name of the padding scheme being used.
     *
     * @return the name of the padding scheme.
     */

    @Deprecated
    public String getPaddingScheme()
    {        
        // Padding name from the algorithm info.
        return algorithmInfo.getPadding();
    }

    // Get/Set Methods 2.

    /**
     * Set optional parameters for the underlying algorithm.
     *
     * @param algorithmParameters algorithm parameters to use (the meaning of this parameter
     *                            is algorithm-specific).
     *
     * @exception JSAFE_InvalidParameterException value for algorithmParameters is invalid.
     *
     * @see #getAlgorithmParameters()
     */
    
    @Deprecated
    public void
    setAlgorithmParameters (int [] algorithmParameters)
        throws JSAFE_InvalidParameterException
    {
        // Stored in the algorithm info. It reaches the cipher at the next init or reInit.
        algorithmInfo.setParams (algorithmParameters);
    }

    /**
     * Set the blinding mode for this object.
     *
     * @param mode the blinding mode.
     *
     * @see #BLINDING
     * @see #NO_BLINDING
     * @see #PERSISTENT_BLINDING
     * @see #getBlinding()
     */
    
    @Deprecated
    public void setBlinding(int mode)
    {
        // Changes take effect for later operations through the algorithm info.
        algorithmInfo.setBlinding(mode);
    }

    /**
     * Set the value of the pSpecified parameter used during OAEP padding.
     *
     * @param pSpecifiedBuf buffer containing the value of the pSpecified parameter used during OAEP padding.
     * @param pSpecifiedOff offset into the buffer where the value for this object starts.
     * @param pSpecifiedLen length of value.
     *
     * @see #getOAEPParameters()
     */
    
    @Deprecated
    public void
    setOAEPParameters(byte [] pSpecifiedBuf, int pSpecifiedOff, int pSpecifiedLen)
    {
        // Applied at the next init or reInit, which pass getParams to the cipher.
        algorithmInfo.setPSpecified
            (pSpecifiedBuf, pSpecifiedOff, pSpecifiedLen);
    }

    // Convenience.

    /**
     * Decrypt, then import, a secret key.
     *
     * @param encryptedBuf buffer containing encrypted secret key data.
     * @param encryptedOff offset into buffer where encrypted secret key data starts.
     * @param encryptedLen length of encrypted secret key data.
     * @param BERFormat if true, then the bytes in encryptedBuf starting at encryptedOff are
     *                  BER encoded and the encrypted data is located within them.
     * @param algorithm name of algorithm to use for the output secret key object.
     *
     * @return JSAFE_SecretKey object created from the decrypted secret key data.
     *
     * @exception JSAFE_InvalidUseException failure decrypting or importing the secret key.
     */

    @Deprecated
    public JSAFE_SecretKey
    unwrapSecretKey(byte[] encryptedBuf, int encryptedOff, int encryptedLen, boolean BERFormat, String algorithm)
        throws JSAFE_InvalidUseException
    {
        // No device list is given, so the key is created on this object's device.
        return unwrapSecretKey (encryptedBuf, encryptedOff, encryptedLen, BERFormat, algorithm, null);
    }

    /**
     * Decrypt, then import, a secret key.
     *
     * @param encryptedBuf buffer containing encrypted secret key data.
     * @param encryptedOff offset into buffer where encrypted secret key data starts.
     * @param encryptedLen length of encrypted secret key data.
     * @param BERFormat if true, then the bytes in encryptedBuf starting at encryptedOff are
     *                  BER encoded and the encrypted data is located within them.
     * @param algorithm name of algorithm to use for the output secret key object.
     * @param deviceList the device on which to create the secret key.
     *
     * @return JSAFE_SecretKey object created from the decrypted secret key data.
     *
     * @exception JSAFE_InvalidUseException failure decrypting or importing the secret key.
     */

    @Deprecated
    public JSAFE_SecretKey
    unwrapSecretKey(byte[] encryptedBuf, int encryptedOff, int encryptedLen, boolean BERFormat, String algorithm, String deviceList)
        throws JSAFE_InvalidUseException
    {
        // Check state.
        if (state != DECRYPT_INIT_STATE) {
            // Unwrap needs a fresh decrypt init or reInit, and it leaves the object in the final
            // state.
            throw new JSAFE_InvalidUseException ("Cannot unwrap key, object needs new initialization.");
        }

        // Fetch the appropriate offset and length.
        deviceList = (deviceList != null)?
            deviceList : getDevice();
        
        // In BER form, the offset and length given by the caller are replaced by the location of
        // the encrypted data inside the PKCS #8 structure.
        if (BERFormat) {
            int [] pkcs8EncryptedLocation
                = Pkcs8Codec.locateEncryptedData(encryptedBuf, encryptedOff);
            
            // Index 0 is the start offset and index 1 is the length.
            encryptedOff = pkcs8EncryptedLocation[0];
            encryptedLen = pkcs8EncryptedLocation[1];
        }
        
        // Create a buffer.
        byte [] data = null;
        
        // Call cipher pass-throughs.
        try {
            // Sized by the output size the cipher reports for this length.
            data = new byte [getOutputBufferSize (encryptedLen)];
            // Update is followed by final into the same buffer, starting after the update output.
            // The total is the key length.
            int len1 = decryptUpdate (encryptedBuf, encryptedOff, encryptedLen, data, 0);
            int outLen = len1 + decryptFinal (data, len1);

            // Import the decrypted key.
            Device devices [] = JSAFE_Object.parseDevices (deviceList);
            
            // Only the first listed device is used to hold the new key.
            CryptoModule module = CryptoModuleFactory.toDevice
                (cryptoModule, devices [0]);
            
            JSAFE_SecretKey key;
            if (BERFormat) {
                // The BER path decodes from the start of the buffer.
                key = SecretKeyBer.decodeSecretKey(module, data, 0);
            } else {
                // The raw path takes outLen bytes, not the whole buffer.
                key = SecretKeyCreator.createSecretKey (algorithm, module);
                key.setSecretKeyData(data, 0, outLen);
            }
            return key;
        }
        catch (JSAFE_Exception e1) {
            throw new JSAFE_InvalidUseException (e1.getMessage());
        }
        catch (ModuleException e2) {
            // Module errors are reported with the device list so the caller can see which device
            // failed.
            throw new JSAFE_InvalidUseException ("Device not available: " + deviceList);
        }
        finally {
            // The decrypted key bytes are wiped on every exit path, including failures.
            SensitiveDataWiper.clear (data);
        }
    }

    /**
     * Export, then encrypt, a secret key.
     *
     * @param secretKey JSAFE_SecretKey object that contains the secret key to wrap.
     * @param BERFormat if true, then return the ciphertext together with the DER-encoded 
     *                  algorithm ID.  If false then simply return the ciphertext.
     *
     * @return the encrypted key data.
     * 
     * @exception JSAFE_InvalidUseException failure exporting or encrypting the secret key.
     */

    @Deprecated
    public byte []
    wrapSecretKey (final JSAFE_SecretKey secretKey, final boolean BERFormat)
        throws JSAFE_InvalidUseException
    {
        // Check state.
        if (state != ENCRYPT_INIT_STATE) {
            // Wrap needs a fresh encrypt init or reInit, and it leaves the object in the final
            // state.
            throw new JSAFE_InvalidUseException ("Cannot wrap key, object needs new initialization.");
        }

        // Create a buffer.
        byte [] data = null;
        
        // Try to export the secret key.
        try {
            // Set up and fetch the derEncoding.
            int keyLength = 0;
            // The encoding and its length are only set for BER output.
            byte [] derEncoding = null;
            
            if (BERFormat) {
                derEncoding = getDERAlgorithmID();
                // The full encoding length is used when building the PKCS #8 result.
                keyLength = derEncoding.length;
            }
            
            // The export format follows BERFormat, so the plaintext matches the layout unwrap
            // expects.
            data = secretKey.getSecretKeyData (secretKey.getKeyWrappingFormat (BERFormat));
                    
            // Create return value and call the cipher.
            byte [] output = new byte [getOutputBufferSize (data.length)];
            // Update and final write into one buffer, and outLen is the ciphertext length.
            int len1 = encryptUpdate (data, 0, data.length, output, 0);
            int outLen = len1 + encryptFinal (output, len1);
            
            // Return.
            return (!BERFormat)?
                ByteUtil.truncate (outLen, output) :
                Pkcs8Codec.encodeEncryptedPkcs8
                    (derEncoding, 0, keyLength, output, 0, outLen);
        }
        catch (JSAFE_Exception e) {
            // Any JSAFE failure, including an export failure, is reported as invalid use with the
            // cause kept.
            throw new JSAFE_InvalidUseException(e);
        }
        finally {
            // The exported plaintext key is wiped on every path. The ciphertext buffer is left as
            // it is.
            SensitiveDataWiper.clear (data);
        }
    }
}
