/*
 * Runs a symmetric cipher engine from a crypto module as an encrypt/decrypt object that tracks its
 * own state and can also wrap and unwrap keys. Static factories turn a transformation string or a
 * BER algorithm encoding into a CipherAlgorithm, build the engine on a session's module or on the
 * first listed device that can provide it, and return an adapter or PBE subclass. The state field
 * records the direction and how far the current pass has gone, and every update, final, re-init,
 * IV and wrap call checks and advances it. Subclasses supply key preparation and the DER algorithm
 * ID. An IV set in the middle of an operation waits in savedIv until the next re-init, and a
 * re-init can be deferred to the next update.
 */
package com.rsa.jsafe;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SymmCipher;
import com.rsa.cryptoj.keys.AadTrackingCipher;
import com.rsa.cryptoj.keys.AeadParams;
import com.rsa.cryptoj.keys.ArrayZeroizer;
import com.rsa.cryptoj.keys.BufferChecks;
import com.rsa.cryptoj.keys.ByteUtil;
import com.rsa.cryptoj.keys.CipherAlgorithm;
import com.rsa.cryptoj.keys.CryptoModuleFactory;
import com.rsa.cryptoj.keys.Device;
import com.rsa.cryptoj.keys.FipsContextHolder;
import com.rsa.cryptoj.keys.JsafeKeyFactory;
import com.rsa.cryptoj.keys.KeyCodec;
import com.rsa.cryptoj.keys.ModuleException;
import com.rsa.cryptoj.keys.PbeSymmetricCipher;
import com.rsa.cryptoj.keys.Pkcs8Codec;
import com.rsa.cryptoj.keys.SecretKeyBer;
import com.rsa.cryptoj.keys.SecretKeyCreator;
import com.rsa.cryptoj.keys.SecurityContext;
import com.rsa.cryptoj.keys.SensitiveDataWiper;
import com.rsa.cryptoj.keys.SymmetricCipherAdapter;
import support.text.format.util.MessageUtils;

import java.util.Arrays;

@Deprecated
public abstract class JSAFE_SymmetricCipher extends JSAFE_Object
{
	private static final String MSG_CANNOT_WRAP_BER = "Cannot wrap the given key into a BER.";
	private static final String MSG_KEY_TO_WRAP_NULL = "The key to wrap is null.";
	private static final String MSG_IV_MISSING = "IV missing.";
	private static final String MSG_NOT_INITIALIZED_FOR_ENCRYPT = "Object not initialized for encryption.";
	private static final String MSG_NOT_INITIALIZED_FOR_DECRYPT = "Object not initialized for decryption.";

    /**
     * Mode names compared against cipherSpec.getMode(). Some comparisons are case-insensitive and
     * others use exact equals.
     */
    private static final String MODE_XTS = "XTS";
    private static final String MODE_CCM = "CCM";
    private static final String MODE_GCM = "GCM";
    private static final String MODE_ECB = "ECB";
    private static final String MODE_CTR = "CTR";
	private static final String MODE_BPS = "BPS";
	
    /**
     * Direction codes passed both to the engine's init and to the private update/final helpers.
     */
    private static final int OP_ENCRYPT = 1;
    private static final int OP_DECRYPT = 2;
    
    protected static final String MSG_UNWRAP_NEEDS_INIT =
        "Cannot unwrap key, object needs new initialization.";

    protected static final String MSG_WRAP_NEEDS_INIT =
        "Cannot wrap key, object needs new initialization.";

    protected static final String MSG_REINIT_FORBIDDEN =
    	"Cannot re-initialize this object.";

    protected static final String MSG_NOT_INITIALIZED =
    	"Object not initialized.";
    
    protected static final String PRIVATE_KEY_BER_TAG = "PrivateKeyBER";
    static final String PUBLIC_KEY_BER_TAG = "PublicKeyBER";

    /**
     * Lifecycle states. READY means the engine is set up for that direction. REINIT_PENDING means
     * a full engine init is still owed and is done by the next update call. UPDATED means data has
     * gone in. FINAL means doFinal has run. STATE_CREATED is the only state the re-init methods
     * reject.
     */
    protected static final int STATE_CREATED = 1;
    protected static final int STATE_ENCRYPT_READY = 2;
    protected static final int STATE_ENCRYPT_REINIT_PENDING = 3;
    protected static final int STATE_ENCRYPT_UPDATED = 4;
    protected static final int STATE_ENCRYPT_FINAL = 5;
    protected static final int STATE_DECRYPT_READY = 6;
    protected static final int STATE_DECRYPT_REINIT_PENDING = 7;
    protected static final int STATE_DECRYPT_UPDATED = 8;
    protected static final int STATE_DECRYPT_FINAL = 9;

    /** Cached secret key */
    protected SecretKey secretKey;

    /** IV to apply at the next re-initialization */
    protected byte[] savedIv;
    
    /** store the internal IV set on this cipher */
    protected byte[] iv;
    
    /**
     * Random source kept from the last init call and reused for every later engine init, including
     * deferred and cross-direction ones.
     */
    protected SecureRandom secureRandom;
    
    protected CryptoModule cryptoModule;
    protected SymmCipher symmCipher;
    protected CipherAlgorithm cipherSpec;
    /**
     * Holds one of the STATE_ constants and is read by almost every instance method. It is 0 until
     * the constructor finishes.
     */
    protected int state;

    /**
     * The IV found in the algorithm params is applied through setIV before state is assigned. At
     * that point state is still 0 and secretKey is null, so setIV takes its default branch and
     * only stores the bytes without initialising the engine. A length failure surfaces as
     * JSAFE_UnimplementedException.
     */
    protected JSAFE_SymmetricCipher(CryptoModule cryptoModule, SymmCipher symmCipher, CipherAlgorithm cipherSpec)
    	throws JSAFE_UnimplementedException {

        this.cryptoModule = cryptoModule;
        this.symmCipher = symmCipher;
        this.cipherSpec = cipherSpec;
        byte[] iv = (byte[]) cipherSpec.getParams().get("iv");
        if (iv != null) {
        	try {
                setIV(iv, 0, iv.length);
            } catch (JSAFE_IVException except) {
                throw new JSAFE_UnimplementedException(except.getMessage());
            }
		}
        this.state = STATE_CREATED;
    }

    /**
     * A null transformation or null session fails at once. PBE transformations are refused here
     * even though the device path accepts them. Unlike the device path, this path does not wrap
     * GCM engines for AAD tracking. Lookup or module failures are reported as unsupported
     * algorithms.
     */
    private static JSAFE_SymmetricCipher createFromSession(String transformation, JSAFE_Session session)
    	throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {

		if (transformation == null) {
			throw new JSAFE_UnimplementedException(
				"Cannot instantiate: no transformation given.");
		}

		try {
			if (session == null) {
				throw new JSAFE_UnimplementedException(
					"Algorithm not supported on any devices: " + transformation);
			}
			CryptoModule cryptoModule = session.getCryptoModule();
			CipherAlgorithm cipherSpec = CipherAlgorithm.fromTransformation(cryptoModule, transformation);
			if (cipherSpec.isPbe()) {
				throw new JSAFE_UnimplementedException(
	    			"Algorithm not supported on any devices: " + transformation);
			}
			SymmCipher symmCipher = cryptoModule.newSymmetricCipher(cipherSpec.getName());
			return new SymmetricCipherAdapter(cryptoModule, symmCipher, cipherSpec);

		} catch (NoSuchAlgorithmException nsae) {
			throw new JSAFE_UnimplementedException(MessageUtils.concat(
				"Algorithm not supported on any devices: ", transformation));

		} catch (ModuleException me) {
			throw new JSAFE_UnimplementedException(MessageUtils.concat(
				"Algorithm not supported on any devices: ", transformation));
		}
    }
    
    /**
     * Devices are tried in the order parsed. A ModuleException or CryptoException on one device
     * moves on to the next. A PKCS11 entry ends the search at once with an error instead of being
     * skipped. The transformation and device string are only prechecked when no BER encoding is
     * given. If every device fails, the final exception names the transformation, which is null on
     * the BER path.
     */
    private static JSAFE_SymmetricCipher createFromDevices(String transformation, byte[] encoding,
    	String devices, SecurityContext securityContext)
    	throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {

		if (encoding == null) {
			JSAFE_Object.checkAlgorithmAndDevice(transformation, devices);
		}
		Device [] deviceList = JSAFE_Object.parseDevices(devices);
		for (Device device : deviceList) {
			if (device.equals(Device.PKCS11)) {
				throw new JSAFE_UnimplementedException(MessageUtils.concat(
					"Algorithm not supported on any devices: ", transformation));
			}
			try {
				CryptoModule cryptoModule = CryptoModuleFactory.getModule(securityContext, device);
				CipherAlgorithm cipherSpec;
				if (encoding != null) {
					cipherSpec = CipherAlgorithm.fromBerEncoding(cryptoModule, encoding, 0);
				} else {
					cipherSpec = CipherAlgorithm.fromTransformation(cryptoModule, transformation);
				}
				SymmCipher symmCipher = cryptoModule.newSymmetricCipher(cipherSpec.getName());
				// PBE specs get their own subclass. The check runs after the engine is created, so
				// a device that cannot build the engine is skipped first.
				if (cipherSpec.isPbe()) {
					return new PbeSymmetricCipher(cryptoModule, symmCipher, cipherSpec);
				}
	            // GCM engines are wrapped so that associated data passed to them is tracked.
	            if (JSAFE_SymmetricCipher.MODE_GCM.equals(cipherSpec.getMode())) {
	            	symmCipher = new AadTrackingCipher(symmCipher);
	            }
                return new SymmetricCipherAdapter(cryptoModule, symmCipher, cipherSpec);

			} catch (ModuleException me) {
				// try the next device
			} catch (CryptoException ce) {
				// try the next device
			}
		}

		throw new JSAFE_UnimplementedException(MessageUtils.concat(
			"Algorithm not supported on any devices: ", transformation));
    }
    
    /**
     * A positive offset is validated and the tail of the array is cut out. For example, a 40-byte
     * array with offset 8 gives a 32-byte encoding. An offset of 0 passes the array through
     * unchanged.
     */
    private static JSAFE_SymmetricCipher createFromBerOffset(byte[] ber, int offset,
    	String devices, SecurityContext securityContext)
    	throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
    	
        if (offset > 0) {
            JSAFE_Object.validateOffset(ber, offset);
            ber = ByteUtil.slice(ber, offset, ber.length - offset);
        }
        
		return createFromDevices(null, ber, devices, securityContext);
    }
    
    /**
     * Sizes the buffer with getOutputBufferSize(0), which asks the engine how much a final call
     * with no new input can emit. It then runs the public final method for the chosen direction
     * and trims the buffer to the bytes actually written. All state checks come from the final
     * method.
     */
    private byte[] finishOperation(int operation) throws JSAFE_InputException, JSAFE_InvalidUseException, JSAFE_PaddingException {
    	
        byte[] result = new byte[getOutputBufferSize(0)];
        int bytesWritten = operation == OP_DECRYPT ? decryptFinal(result, 0) : encryptFinal(result, 0);
        return ByteUtil.trim(bytesWritten, result);
    }

    /**
     * Allocates the engine's output size for inLength, runs the array-based update for the chosen
     * direction and trims to the count returned. For example, a 20-byte buffer with 16 bytes
     * written returns a 16-byte array.
     */
    private byte[] updateOperation(int operation, byte[] in, int inOffset, int inLength) throws JSAFE_InvalidUseException {
        byte[] output;
        int bytesWritten;
        output = new byte[getOutputBufferSize(inLength)];
        bytesWritten = operation == OP_DECRYPT
            ? decryptUpdate(in, inOffset, inLength, output, 0)
            : encryptUpdate(in, inOffset, inLength, output, 0);
        return ByteUtil.trim(bytesWritten, output);
    }

	private byte[] wrapKey(JSAFE_Key key, boolean asBER)
        throws JSAFE_InputException, JSAFE_InvalidUseException,
               JSAFE_PaddingException, JSAFE_UnimplementedException
    {
		return wrapKeyWithFormat(key, asBER, null);
    }

	/**
	 * A null format lets wrapKeyInternal ask the key for its default wrapping format. When asBER
	 * is set, the subclass's DER algorithm ID is needed to build the encoding, so a null ID fails
	 * before any encryption happens.
	 */
	private byte[] wrapKeyWithFormat(JSAFE_Key key, boolean asBER, String keyWrappingFormat)
        throws JSAFE_InputException, JSAFE_InvalidUseException,
               JSAFE_PaddingException, JSAFE_UnimplementedException
    {
		byte[] derAlgorithmID = null;
        int derAlgorithmIDLen = 0;
        if (asBER) {
            derAlgorithmID = getDERAlgorithmID();
            if (derAlgorithmID == null) {
                throw new JSAFE_InvalidUseException(MSG_CANNOT_WRAP_BER);
            }
            derAlgorithmIDLen = derAlgorithmID.length;
        }

        return wrapKeyInternal(key, asBER, keyWrappingFormat, derAlgorithmID, 0, derAlgorithmIDLen);
    }

    /**
     * ECB gives 0, which generateIV treats as "no IV generation". CTR gives 16. Every other mode
     * falls back to the engine block size, so CBC with a 16-byte block gives 16.
     */
    private int getDefaultIvLength(int blockSize)
    {
        int res = 0;

        if (cipherSpec.getMode().equalsIgnoreCase(MODE_ECB)) {
            res = 0;
        } else if (cipherSpec.getMode().equalsIgnoreCase(MODE_CTR)) {
            res = 16;
        } else if (cipherSpec.getMode().equalsIgnoreCase(MODE_GCM)) {
            res = 21;           
        } else {
            res = blockSize;
        }
        return res;
    }

    /**
     * The algorithm ID is read from the start of the encoded key. The key object is created on the
     * module for the first device in the list, and the encoding is stored under the ID plus
     * PUBLIC_KEY_BER_TAG. For example, ID X gives format "XPublicKeyBER". A module failure is
     * reported as an unavailable device.
     */
    private JSAFE_PublicKey importPublicKey(byte[] key, String devices)
    	throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException, JSAFE_UnimplementedException {
            
        String alg = KeyCodec.readAlgorithmId(key, 0, true);
		try {
            JSAFE_PublicKey result = JsafeKeyFactory.publicKeyForAlgorithm(alg,
                CryptoModuleFactory.toDevice(cryptoModule, JSAFE_Object.parseDevices(devices)[0]));
            result.setKeyData(alg + PUBLIC_KEY_BER_TAG, new byte[][] { key });
            return result;
        } catch (ModuleException e) {
            throw new JSAFE_InvalidUseException(MessageUtils.concat("Device not available: ", devices));
		}
    }
    
    /**
     * Only ciphers that need an IV are checked. The length must fit the word-size rule that
     * CipherAlgorithm applies against the engine block size.
     */
    private void checkIvLength(int ivLength)
    	throws JSAFE_IVException {
    		
        if (symmCipher.isIVRequired() && !cipherSpec.matchesWordSize(ivLength, symmCipher.getBlockSize())) {
            throw new JSAFE_IVException("Invalid IV length.");
        }
    }
    
	// Static methods
    
    @Deprecated
	public static JSAFE_SymmetricCipher getInstance(String transformation, JSAFE_Session jsafeSession)
		throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
    	// Builds on the session's module; see createFromSession for the failure cases.
    	return createFromSession(transformation, jsafeSession);
    }
    
    @Deprecated
	public static JSAFE_SymmetricCipher getInstance(String transformation, String devices)
		throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
		
		// Uses the process-wide security context from FipsContextHolder.
		return createFromDevices(transformation, null, devices, FipsContextHolder.getContext());
    }
    
    @Deprecated
	public static JSAFE_SymmetricCipher getInstance(String transformation, String devices,
		FIPS140Context fipsContext)
		throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
    		
		// Same as the two-argument device lookup, but under the given context's security context.
		// The context must not be null because it is dereferenced.
		return createFromDevices(transformation, null, devices, fipsContext.getSecurityContext());
    }
    
    @Deprecated
	public static JSAFE_SymmetricCipher getInstance(byte[] ber, int offset, String devices)
    	throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
    	
    	// The security context is taken from FipsContextHolder, and the BER starts at offset
    	// within ber.
    	SecurityContext securityContext = FipsContextHolder.getContext();
    	return createFromBerOffset(ber, offset, devices, securityContext);
    }

    @Deprecated
    public static JSAFE_SymmetricCipher getInstance(byte[] ber, int offset, String devices,
    	FIPS140Context fipsContext)
        throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
        	
        return createFromBerOffset(ber, offset, devices, fipsContext.getSecurityContext());
    }

    @Deprecated
	public static int getNextBEROffset(byte[] in, int offset)
		throws JSAFE_UnimplementedException {
        // Lets callers skip past one algorithm encoding in a buffer without building a cipher.
        return CipherAlgorithm.nextBerOffset(in, offset);
    }

    // Deprecated instance methods
    
    protected AlgInputParams buildAlgParams() {

        AlgInputParams algInputParams = cipherSpec.getParams();

        if (iv != null && iv.length > 0) {                
            if (cipherSpec.getMode().equals(MODE_GCM)) {
                AeadParams.setAeadParamsFromBytes(algInputParams, iv);
            } else {
                algInputParams.set("iv", iv);
            }
        }
        return algInputParams;
    }

    /**
     * Decrypts len bytes in one update and one final pass, with the final writing after the update
     * output, then imports the result as a private key. The plaintext buffer is zeroized in the
     * finally block whether the import succeeds or throws.
     */
    protected JSAFE_PrivateKey decryptPrivateKey(byte[] encodedKey,  int offset, int len, String devices)
        throws JSAFE_InputException, JSAFE_InvalidKeyException, JSAFE_InvalidUseException, JSAFE_PaddingException, JSAFE_UnimplementedException {

        byte[] buffer = null;

        try {
            buffer = new byte[getOutputBufferSize(len)];

            int offsetUpdate =  0;
            offsetUpdate = decryptUpdate(encodedKey, offset, len, buffer, offsetUpdate);
            decryptFinal(buffer, offsetUpdate);

            return importPrivateKey(buffer, devices);
        }
        finally {
            ArrayZeroizer.zeroize(buffer);
        }
    }
    
    /**
     * Mirrors importPublicKey for private keys. The algorithm ID is read from the decrypted bytes
     * and the data is stored under the ID plus PRIVATE_KEY_BER_TAG on the first listed device.
     */
    protected JSAFE_PrivateKey importPrivateKey(byte[] key, String devices)
    	throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException,
    		JSAFE_UnimplementedException {
    		
		try {       
	        String alg = KeyCodec.readAlgorithmId(key, 0, false);
            JSAFE_PrivateKey keyOut = JsafeKeyFactory.privateKeyForAlgorithm(alg,
                CryptoModuleFactory.toDevice(cryptoModule, JSAFE_Object.parseDevices(devices)[0]));   
			keyOut.setKeyData(alg + PRIVATE_KEY_BER_TAG, new byte[][] { key });
			return keyOut;
        } catch (ModuleException e) {
            throw new JSAFE_InvalidUseException(MessageUtils.concat("Device not available: ", devices));
		}
    }

    /**
     * Subclass hook run by encryptInit. A non-null return is written back into the caller's key as
     * its new secret data.
     */
    protected abstract byte[] prepareEncryptKeyData(SecretKey secretKey, SecureRandom secureRandom)
    	throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException;
    
    /**
     * Wrapping is encryption, so the object must be ready or pending for encryption. Only the
     * first element of the key data is encrypted, in one update and final pass, with offset
     * accumulating the bytes written. The key data is wiped on both the failure and the success
     * paths. Without BER the buffer is returned as is when full and is otherwise copied down. For
     * example, 40 bytes written into a 48-byte buffer gives a 40-byte result.
     */
    byte[] wrapKeyInternal(JSAFE_Key key, boolean asBER, String keyWrappingFormat, byte[] derAlgorithmID,
    	int derIdOffset, int derIdLength)throws JSAFE_InputException, JSAFE_InvalidUseException,
    	JSAFE_PaddingException, JSAFE_UnimplementedException {

        byte[] buffer;
        byte[] encoded = null;

        if (state != STATE_ENCRYPT_READY && state != STATE_ENCRYPT_REINIT_PENDING) {
            throw new JSAFE_InvalidUseException(MSG_WRAP_NEEDS_INIT);
        }

        byte[][] keyData = null;
        int offset = 0;
        try {
            if (keyWrappingFormat == null) {
                keyData = key.getKeyData(key.getKeyWrappingFormat(asBER));
            } else {
                keyData = key.getKeyData(keyWrappingFormat);
            }
            
            buffer = new byte[getOutputBufferSize(keyData[0].length)];

            offset = encryptUpdate(keyData[0], 0, keyData[0].length, buffer, offset);
            offset += encryptFinal(buffer, offset);
        } catch (Throwable e) {
            SensitiveDataWiper.clear(keyData);
            throw e;
        }
        SensitiveDataWiper.clear(keyData);
        
        if (asBER) {
            // The ciphertext is put together with the DER algorithm ID into an encrypted PKCS#8
            // structure.
            encoded = Pkcs8Codec.encodeEncryptedPkcs8(derAlgorithmID, derIdOffset, derIdLength, buffer, 0, offset);
        } else if (offset == buffer.length) {
            encoded = buffer;
        } else {
            encoded = new byte[offset];
            System.arraycopy(buffer, 0, encoded, 0, offset);
        }

        return encoded;
    }

    protected byte[] encodePrivateKey(JSAFE_PrivateKey key, String keyWrappingFormat)
        throws JSAFE_InputException, JSAFE_InvalidKeyException,
               JSAFE_InvalidUseException, JSAFE_PaddingException, JSAFE_UnimplementedException {
        return new byte[0];
    }
    
    /**
     * Subclass hook run by decryptInit, with the same write-back rule as prepareEncryptKeyData.
     */
    protected abstract byte[] prepareDecryptKeyData(SecretKey secretKey, SecureRandom secureRandom)
    	throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException;

	@Override
	@Deprecated
    public void clearSensitiveData() {

        SensitiveDataWiper.clearSensitive(symmCipher);
    }

	@Override
	@Deprecated
	public Object clone()
		throws CloneNotSupportedException {
		// Beyond the shallow copy, the clone gets its own engine, a fresh random instance when one
		// is set, and separate IV and saved-IV arrays, so IV changes on one object do not reach
		// the other.
		JSAFE_SymmetricCipher clonedCipher = (JSAFE_SymmetricCipher) super.clone();

		clonedCipher.symmCipher = (SymmCipher) symmCipher.clone();
		clonedCipher.secureRandom = secureRandom == null ? null : secureRandom.newInstance();
		clonedCipher.savedIv = ByteUtil.copy(savedIv);
		clonedCipher.iv = ByteUtil.copy(iv);

		clonedCipher.secretKey = (SecretKey) ByteUtil.copy(secretKey);
		clonedCipher.state = state;
		return clonedCipher;
	}

	/**
	 * Allowed only after a decrypt init or update. Re-init pending and the created state fall
	 * through to "not initialized". The state moves to FINAL before doFinal, so a padding or
	 * block-size failure still leaves the object needing decryptReInit. Engine padding and
	 * block-size errors are converted to the JSAFE types.
	 */
	@Deprecated
	public int decryptFinal(byte[] out, int outOffset)
		throws JSAFE_InputException, JSAFE_InvalidUseException, JSAFE_PaddingException {

		switch (state) {

		case STATE_DECRYPT_READY:
		case STATE_DECRYPT_UPDATED:
			break;

		case STATE_ENCRYPT_READY:
		case STATE_ENCRYPT_UPDATED:
			throw new JSAFE_InvalidUseException(MSG_NOT_INITIALIZED_FOR_DECRYPT);

		default:
			throw new JSAFE_InvalidUseException(MSG_NOT_INITIALIZED);
		}

		state = STATE_DECRYPT_FINAL;
		try {
			return symmCipher.doFinal(out, outOffset);
		} catch (BadPaddingException except) {
			throw new JSAFE_PaddingException(except);
		} catch (IllegalBlockSizeException except) {
			throw new JSAFE_InputException(except);
		}
	}

	@Deprecated
	public byte[] decryptFinal()
        throws JSAFE_InputException, JSAFE_InvalidUseException, JSAFE_PaddingException {
        // Returns a trimmed array; see finishOperation.
        return finishOperation(OP_DECRYPT);
    }

	@Deprecated
	public void decryptInit(JSAFE_SecretKey key)
    	throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {

    	// Passes a null random to the two-argument form.
    	decryptInit(key, null);
    }

	@Deprecated
	public void decryptInit(JSAFE_SecretKey key, java.security.SecureRandom random)
    	throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {

		// The Java random is wrapped into the module's SecureRandom type and kept for later engine
		// inits. The subclass hook then prepares the key for decryption.
		secureRandom = SecureRandomAdapter.wrap(random);
		byte[] exportedKeyData = prepareDecryptKeyData(key.getSecretKey(), secureRandom);
		if (exportedKeyData != null) {
			key.setSecretKeyData(exportedKeyData, 0, exportedKeyData.length);
		}
    }

	/**
	 * RC4 cannot be restarted. After a pass in either direction, any IV set mid-operation is first
	 * copied into the current IV array and cleared. Re-init in the same direction uses the
	 * engine's reInit, while coming from encryption needs a full init. A pass that is over lands
	 * in DECRYPT_READY. Before any data, switching only marks DECRYPT_REINIT_PENDING, so the full
	 * init waits for decryptUpdate. DECRYPT_READY is left as it is.
	 */
	@Deprecated
	public void decryptReInit()
        throws JSAFE_InvalidUseException {

        if (cipherSpec.isRc4()) {
            throw new JSAFE_InvalidUseException(MSG_REINIT_FORBIDDEN);
        }

        if (state == STATE_DECRYPT_FINAL
            || state == STATE_DECRYPT_UPDATED
            || state == STATE_ENCRYPT_FINAL
            || state == STATE_ENCRYPT_UPDATED) {
            if (savedIv != null) {
                // The copy reuses the existing iv array instead of allocating a new one.
                System.arraycopy(savedIv, 0, iv, 0, savedIv.length);
                savedIv = null;
            }
        }

        switch (state) {

        case STATE_DECRYPT_FINAL:
        case STATE_DECRYPT_UPDATED:
        	// Same direction and key, so only the params, including any new IV, are reloaded.
        	symmCipher.reInit(buildAlgParams());
            break;
            
        case STATE_ENCRYPT_FINAL:
        case STATE_ENCRYPT_UPDATED:
            // switching from encryption needs a full initialization
            symmCipher.init(OP_DECRYPT, secretKey, buildAlgParams(), secureRandom);
            break;
        }

        switch (state) {
        
        case STATE_DECRYPT_FINAL:
        case STATE_DECRYPT_UPDATED:
        case STATE_ENCRYPT_FINAL:
        case STATE_ENCRYPT_UPDATED:
        	state = STATE_DECRYPT_READY;
            break;

        case STATE_DECRYPT_READY:
            break;

        case STATE_ENCRYPT_REINIT_PENDING:
        case STATE_DECRYPT_REINIT_PENDING:
        case STATE_ENCRYPT_READY:
        	state = STATE_DECRYPT_REINIT_PENDING;
            break;

        default:
            throw new JSAFE_InvalidUseException(MSG_NOT_INITIALIZED);
        }
    }

	/**
	 * The IV-presence check runs only at the start of a pass, the ready or pending states, for
	 * engines that require an IV. A pending re-init is done here as a full decrypt init with the
	 * stored key, params and random. The state is set to UPDATED before the engine call, so a
	 * failing update still counts as started. The return value is the number of bytes written to
	 * out.
	 */
	@Deprecated
    public int decryptUpdate(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
		throws JSAFE_InvalidUseException {

		if (state == STATE_DECRYPT_READY || state == STATE_DECRYPT_REINIT_PENDING) {
			if (symmCipher.isIVRequired() && (iv == null || iv.length == 0)) {
				throw new JSAFE_InvalidUseException(MSG_IV_MISSING);
			}
		}
		if (state == STATE_DECRYPT_REINIT_PENDING) {
			symmCipher.init(OP_DECRYPT, secretKey, buildAlgParams(), secureRandom);
			state = STATE_DECRYPT_READY;
		}

		switch (state) {
			case STATE_DECRYPT_READY:
			case STATE_DECRYPT_UPDATED:
				state = STATE_DECRYPT_UPDATED;
				return symmCipher.update(in, inOffset, inLength, out, outOffset);
	
			default:
				throw new JSAFE_InvalidUseException(MSG_NOT_INITIALIZED_FOR_DECRYPT);
		}
    }

    @Deprecated
    public byte[] decryptUpdate(byte[] in, int inOffset, int inLength) throws JSAFE_InvalidUseException {
        // Returns only the bytes produced; see updateOperation.
        return updateOperation(OP_DECRYPT, in, inOffset, inLength);
    }

    /**
     * The encryption counterpart of decryptFinal. It also moves to FINAL before doFinal, so a
     * failure here still needs encryptReInit.
     */
    @Deprecated
    public int encryptFinal(byte[] out, int outOffset)
        throws JSAFE_InputException, JSAFE_InvalidUseException, JSAFE_PaddingException {

        switch (state) {

        case STATE_ENCRYPT_READY:
        case STATE_ENCRYPT_UPDATED:
            break;

        case STATE_DECRYPT_READY:
        case STATE_DECRYPT_UPDATED:
            throw new JSAFE_InvalidUseException(MSG_NOT_INITIALIZED_FOR_ENCRYPT);

        default:
            throw new JSAFE_InvalidUseException(MSG_NOT_INITIALIZED);
        }

        state = STATE_ENCRYPT_FINAL;
        try {
            return symmCipher.doFinal(out, outOffset);
        } catch (BadPaddingException except) {
            throw new JSAFE_PaddingException(except);
        } catch (IllegalBlockSizeException except) {
            // IllegalBlockSizeException converts to JSAFE_InputException
            throw new JSAFE_InputException(except);
        }
    }

    @Deprecated
    public byte[] encryptFinal()
        throws JSAFE_InputException, JSAFE_InvalidUseException,
               JSAFE_PaddingException
    {
        // Returns a trimmed array; see finishOperation.
        return finishOperation(OP_ENCRYPT);
    }

    @Deprecated
    public void encryptInit(JSAFE_SecretKey key)
    	throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {

    	// Passes a null random to the two-argument form.
    	encryptInit(key, null);
    }

    @Deprecated
    public void encryptInit(JSAFE_SecretKey key, java.security.SecureRandom random)
	   	throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {

		// The random is kept for later inits, and the subclass hook prepares the key for
		// encryption. The key may be rewritten with the data the hook returns.
		secureRandom = SecureRandomAdapter.wrap(random);
		byte[] exportedKeyData = prepareEncryptKeyData(key.getSecretKey(), secureRandom);
		if (exportedKeyData != null) {
			key.setSecretKeyData(exportedKeyData, 0, exportedKeyData.length);
		}
    }

    /**
     * Works like decryptReInit with the directions swapped, but a switch away from a used decrypt
     * pass fully initialises the engine for encryption at once. Key and parameter errors from that
     * init are reported as JSAFE_InvalidUseException. After ready or pending decryption, or an
     * earlier pending state, only ENCRYPT_REINIT_PENDING is set. ENCRYPT_READY is left as it is.
     */
    @Deprecated
	public void encryptReInit()
        throws JSAFE_InvalidUseException {

        if (cipherSpec.isRc4()) {
            throw new JSAFE_InvalidUseException(MSG_REINIT_FORBIDDEN);
        }

        if (state == STATE_DECRYPT_FINAL
            || state == STATE_DECRYPT_UPDATED
            || state == STATE_ENCRYPT_FINAL
            || state == STATE_ENCRYPT_UPDATED) {
            if (savedIv != null) {
                System.arraycopy(savedIv, 0, iv, 0, savedIv.length);
                savedIv = null;
            }
        }

        switch (state) {

        case STATE_DECRYPT_FINAL:
        case STATE_DECRYPT_UPDATED:
			try {
        		symmCipher.init(OP_ENCRYPT, secretKey, buildAlgParams(), secureRandom);
				state = STATE_ENCRYPT_READY;
			} catch (InvalidAlgorithmParameterException except) {
				throw new JSAFE_InvalidUseException(except);
			} catch (InvalidKeyException except) {
	            throw new JSAFE_InvalidUseException(except);
			}
        	return;

	    case STATE_ENCRYPT_FINAL:
	    case STATE_ENCRYPT_UPDATED:
        	symmCipher.reInit(buildAlgParams());
			state = STATE_ENCRYPT_READY;
            break;
        	
        case STATE_ENCRYPT_REINIT_PENDING:
        case STATE_DECRYPT_REINIT_PENDING:
        case STATE_DECRYPT_READY:
        	state = STATE_ENCRYPT_REINIT_PENDING;
            break;

        case STATE_ENCRYPT_READY:
            break;

        default:
            throw new JSAFE_InvalidUseException(MSG_NOT_INITIALIZED);
        }
    }

	/**
	 * The encryption counterpart of decryptUpdate. It makes the same IV-presence check at the
	 * start of a pass, does the deferred full init for ENCRYPT_REINIT_PENDING, and sets UPDATED
	 * before calling the engine. It returns the number of bytes written to out.
	 */
	@Deprecated
    public int encryptUpdate(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
        throws JSAFE_InvalidUseException {

		if (state == STATE_ENCRYPT_READY || state == STATE_ENCRYPT_REINIT_PENDING) {
			if (symmCipher.isIVRequired() && (iv == null || iv.length == 0)) {
				throw new JSAFE_InvalidUseException(MSG_IV_MISSING);
			}
		}
		if (state == STATE_ENCRYPT_REINIT_PENDING) {
			symmCipher.init(OP_ENCRYPT, secretKey, buildAlgParams(), secureRandom);
			state = STATE_ENCRYPT_READY;
		}

		switch (state) {
		case STATE_ENCRYPT_READY:
		case STATE_ENCRYPT_UPDATED:
			state = STATE_ENCRYPT_UPDATED;
			return symmCipher.update(in, inOffset, inLength, out, outOffset);

		default:
			throw new JSAFE_InvalidUseException(MSG_NOT_INITIALIZED_FOR_ENCRYPT);
		}
    }

    @Deprecated
	public byte[] encryptUpdate(byte[] in, int inOffset, int inLength)
		throws JSAFE_InvalidUseException {
		// Returns only the bytes produced; see updateOperation.
		return updateOperation(OP_ENCRYPT, in, inOffset, inLength);
	}

    /**
     * RC4 ignores the request. GCM ignores the random argument and takes bytes from the module's
     * "gcmIV" operation. Every other mode needs a random and gets an IV of getDefaultIvLength
     * bytes, applied through setIV so the length and state rules still hold.
     */
    @Deprecated
	public void generateIV(java.security.SecureRandom random)
        throws JSAFE_IVException, JSAFE_InvalidUseException {

		if (cipherSpec.isRc4()) {
			return;
		} 
		else if (cipherSpec.getMode().equalsIgnoreCase(MODE_GCM)) {           
	    	// accept IV set and created by user
	    	if (iv != null && iv.length == 21) {
	    		return;
	    	} else {
	    		// The existing IV bytes fill the start of a 21-byte array, or the first byte is
	    		// set to 12 when there is none. The 12 generated bytes then fill positions 9 to
	    		// 20. For example, a 9-byte IV keeps bytes 0 to 8 and gains 12 new ones. The
	    		// result is stored directly, without setIV, so the engine is not re-initialised
	    		// here.
	    		byte[] algIV = new byte[21];
			    if (iv == null) {
			    	algIV[0] = 12;	    	
			    } else {
			    	System.arraycopy(iv, 0, algIV, 0, iv.length);
			    }
                byte[] generatedIv = (byte[]) cryptoModule.getModuleOperations().perform("gcmIV", null);                
                System.arraycopy(generatedIv, 0, algIV, 9, 12);
                iv = new byte[algIV.length];
                System.arraycopy(algIV, 0, iv, 0, algIV.length);
	    	}
		}
		else {
			if (random == null) {
				throw new JSAFE_InvalidUseException("IV generation needs a random object.");
			}

			if (cipherSpec.getMode().equalsIgnoreCase(MODE_CCM)
					|| cipherSpec.getMode().equalsIgnoreCase(MODE_XTS)
					|| cipherSpec.getMode().equalsIgnoreCase(MODE_BPS)) {
				throw new JSAFE_InvalidUseException("IV generation not supported for BPS, CCM or XTS modes");
			}
			
			int ivSize = getDefaultIvLength(symmCipher.getBlockSize());

			// ECB gives a size of 0 and is rejected here.
			if (ivSize > 0) {
				byte[] iv = new byte[ivSize];
				random.nextBytes(iv);
				setIV(iv, 0, iv.length);
			} else {
				throw new JSAFE_IVException("IV generation is not supported in this feedback mode");
			}
		}
    }

    @Deprecated
	public void generateSalt(java.security.SecureRandom random)
        throws JSAFE_InvalidUseException {
	
	}

    @Deprecated
	public int[] getAlgorithmParameters() {

		return cipherSpec.getRcParams();
	}

    @Deprecated
	public JSAFE_SecretKey getBlankKey() {
	 	try {
            // Any failure while creating the key gives null instead of an exception.
            return SecretKeyCreator.createSecretKey(cipherSpec.getCipherLabel(), cryptoModule);
        } catch (Exception except) {
            return null;
        }
	}

	/**
	 * A positive feedback size, as in a feedback mode that moves 8 bytes at a time, is reported as
	 * the block size. Otherwise the engine's block size is used.
	 */
	@Deprecated
	public int getBlockSize() {

		int feedbackSize = symmCipher.getFeedbackSize();
		if (feedbackSize > 0) {
			return feedbackSize;
		} else {
			return symmCipher.getBlockSize();
		}
	}

    @Deprecated
	public abstract byte[] getDERAlgorithmID()
    	throws JSAFE_UnimplementedException;

    @Deprecated
    public String getDevice() {

    	return cryptoModule.getDeviceType();
    }

    @Deprecated
	public String[] getDeviceList() {

		// The array length comes from the spec's pad type, and every entry is the current device
		// type.
		String[] deviceList = new String[cipherSpec.getPadType()];
		Arrays.fill(deviceList, getDevice());
		return deviceList;
	}

    @Deprecated
	public String getDigestAlgorithm() {

		return cipherSpec.getPbeHashName();
	}

    @Deprecated
	public String getEncryptionAlgorithm() {

		return cipherSpec.getCipherName();
	}

	@Deprecated
	public String getFeedbackMode() {

		return cipherSpec.getMode();
	}

    /**
     * The feedback size is reported in bits. For example, 8 bytes gives {64}. Without a feedback
     * size the array is empty.
     */
    @Deprecated
	public int[] getFeedbackParameters() {
	
		int feedbackSize = symmCipher.getFeedbackSize();
		if (feedbackSize > 0) {
			return new int[] { feedbackSize * Byte.SIZE };
		} else {
			return new int[0];
		}
	}

    /**
     * The IV the engine reports, when it is present and not empty, replaces the stored one. An
     * IllegalStateException from the engine keeps the stored IV. The caller always gets a copy, so
     * changing it does not affect this object.
     */
    @Deprecated
	public byte[] getIV() {
	
		try {
			AlgInputParams iparams = (AlgInputParams) symmCipher.getAlgorithmParams();
			if (iparams != null) {
				byte[] ivb = (byte[]) iparams.get("iv");
				if (ivb != null && ivb.length > 0) {
					this.iv = ivb;
				}
			}
		} catch (IllegalStateException ise) {
			// keep the IV stored on this object
		}

        // A 9-byte GCM IV holds only the prefix part; the 12 generated bytes are filled in to
        // reach 21. Failures are ignored. A null IV is left as it is.
        if (MODE_GCM.equals(cipherSpec.getMode()) && this.iv != null && this.iv.length == 9) {
            try {
                // In the GCM branch, generateIV does not use its random argument, so passing null
                // is fine here.
                generateIV(null);
            } catch (JSAFE_Exception e) {
                // getIV does not report failures; the current IV is returned
            }
        }
        
		return ByteUtil.copy(iv);
    }

    @Deprecated
    public int getOutputBufferSize(int inLength) {

		// Used to size every buffer in this class, with 0 meaning output from a final call alone.
		return symmCipher.getOutputSize(inLength);
    }

	@Deprecated
	public int[] getPBEParameters() {

		return cipherSpec.getAlgParams();
	}

    @Deprecated
	public int[] getPaddingParameters() {

		return new int[0];
	}

	@Deprecated
	public String getPaddingScheme() {

		return cipherSpec.getPadding();
	}

    @Deprecated
	public String getPasswordStandard() {

		return cipherSpec.getPbeCipherName();
	}

    @Deprecated
	public byte[] getSalt() {

		return null;
	}

    @Deprecated
	public void setAlgorithmParameters(int[] iparams)
        throws JSAFE_InvalidParameterException {

		// Changes the spec's params only. Nothing here re-initialises the engine.
		cipherSpec.applyAlgParams(iparams);
    }

    /**
     * RC4 ignores IVs. For CCM, GCM, XTS and BPS the bytes are stored as given, with no length
     * check, no engine init and no regard to state. For other modes the length is checked against
     * the block size. An IV set after data has gone in, or after a final, waits in savedIv until
     * the next re-init, so the pass in progress keeps its IV. Otherwise the IV is applied now and
     * any waiting IV is dropped.
     */
    @Deprecated
	public void setIV(byte[] iv, int offset, int len)
		throws JSAFE_IVException {

		int ivLen = 0;
	
        if (cipherSpec.isRc4()) {
		    // Ignore in RC4
		    return;
        }
		
        try {
            // A bad offset or length for the IV array is reported as JSAFE_IVException.
            BufferChecks.checkInputRange(iv, offset, len);
        } catch (JSAFE_InputException except) {
            throw new JSAFE_IVException("Invalid Parameter");
        }
        
        if (cipherSpec.getMode().equals(MODE_CCM) ||
            cipherSpec.getMode().equals(MODE_GCM) || 
            cipherSpec.getMode().equals(MODE_XTS) ||
            cipherSpec.getMode().equals(MODE_BPS)) {
            
            ivLen = len;
            this.iv = new byte[ivLen];
            System.arraycopy(iv, offset, this.iv, 0, ivLen);
            return;
        }
        
		checkIvLength(len);

		switch (state) {
		
		case STATE_DECRYPT_UPDATED:
		case STATE_DECRYPT_FINAL:
		case STATE_ENCRYPT_UPDATED:
		case STATE_ENCRYPT_FINAL:
			savedIv = new byte[len];
			System.arraycopy(iv, offset, savedIv, 0, len);
			break;

		default:
			ivLen = len;
            this.iv = new byte[ivLen];
            System.arraycopy(iv, offset, this.iv, 0, ivLen);
            savedIv = null;

			// Once a key is known the engine is re-initialized at once, in the direction the
			// object was last set up for.
			if (secretKey != null) {
				symmCipher.init(state == STATE_DECRYPT_READY || state == STATE_DECRYPT_REINIT_PENDING
					? OP_DECRYPT : OP_ENCRYPT, secretKey, buildAlgParams(), secureRandom);
			}
			break;
		}
	}

    @Deprecated
	public void setPBEParameters(int[] iparams)
        throws JSAFE_InvalidParameterException {

        // Changes only the PBE parameters held by the spec.
        cipherSpec.applyPbeParams(iparams);
    }

    @Deprecated
	public void setSalt (byte[] data, int offset, int len) {
	
	}





    @Deprecated
	public JSAFE_PrivateKey unwrapPrivateKey(byte[] wrappedKey, int offset, int len, boolean asBER)

        throws JSAFE_InvalidUseException
    {
        // The devices argument is null, so the current device is used.
        return unwrapPrivateKey(wrappedKey, offset, len, asBER, null);
    }
    /**
     * Needs exactly DECRYPT_READY. A pending re-init is rejected here, although unwrapSecretKey
     * accepts it. For BER input the encrypted content is located inside the structure, and that
     * gives the new offset and length. Any JSAFE failure from decryption or import is rethrown as
     * JSAFE_InvalidUseException.
     */
    @Deprecated
	public JSAFE_PrivateKey unwrapPrivateKey(byte[] wrappedKey, int offset, int len, boolean ber, String devices)
        throws JSAFE_InvalidUseException
    {
        if (state != STATE_DECRYPT_READY) {
            throw new JSAFE_InvalidUseException(MSG_UNWRAP_NEEDS_INIT);
        }
       
        if (devices == null) {
            devices = getDevice();
        }
        
        if (ber) {
            int[] encPrivKeyIndices = Pkcs8Codec.locateEncryptedData(wrappedKey, offset);
            offset = encPrivKeyIndices[0];
            len = encPrivKeyIndices[1];
        }
        
        try {
            return decryptPrivateKey(wrappedKey, offset, len, devices);
        } catch (JSAFE_Exception except) {
            throw new JSAFE_InvalidUseException(except);
        }
    }

    @Deprecated
	public JSAFE_PublicKey unwrapPublicKey (byte[] wrappedKey, int offset, int len, boolean ber)
    	throws JSAFE_InvalidUseException {

		// The devices argument is null, so the current device is used.
		return unwrapPublicKey(wrappedKey, offset, len, ber, null);
    }

    /**
     * Has the same state rule and BER handling as unwrapPrivateKey. The data is decrypted in one
     * update and final pass into a buffer sized for len, then imported as a public key on the
     * first listed device.
     */
    @Deprecated
    public JSAFE_PublicKey unwrapPublicKey (byte[] wrappedKey, int offset, int len, boolean ber, String devices)
        throws JSAFE_InvalidUseException {
            
        if (state != STATE_DECRYPT_READY) {
            throw new JSAFE_InvalidUseException(MSG_UNWRAP_NEEDS_INIT);
        }
        
        if (devices == null) {
            devices = getDevice();
        }
        
        if (ber) {
            int[] encPubKeyIndices = Pkcs8Codec.locateEncryptedData(wrappedKey, offset);
            offset = encPubKeyIndices[0];
            len = encPubKeyIndices[1];
        }

        byte [] keyData = new byte[getOutputBufferSize(len)];
        try {
            int offsetUpdate = 0;
            offsetUpdate = decryptUpdate(wrappedKey, offset, len, keyData, offsetUpdate);
            decryptFinal(keyData, offsetUpdate);
            return importPublicKey(keyData, devices);
        } catch (JSAFE_Exception except) {
            throw new JSAFE_InvalidUseException(except);
        }
    }

    /**
     * The devices argument is null, so the current device is used.
     */
    @Deprecated
    public JSAFE_SecretKey unwrapSecretKey (byte[] wrappedKey, int offset, int len, boolean asBER, String algorithm)
        throws JSAFE_InvalidUseException
    {
        return unwrapSecretKey(wrappedKey, offset, len, asBER, algorithm, null);
    }

    /**
     * Accepts DECRYPT_READY or DECRYPT_REINIT_PENDING. A pending init is done by the decryptUpdate
     * call inside. The plaintext is cleared in the finally block whether or not the key is built,
     * and any failure becomes JSAFE_InvalidUseException.
     */
    @Deprecated
    public JSAFE_SecretKey unwrapSecretKey (byte[] wrappedKey, int offset, int len, boolean asBER, String algorithm, String devices)
        throws JSAFE_InvalidUseException {

        if (state != STATE_DECRYPT_READY && state != STATE_DECRYPT_REINIT_PENDING) {
            throw new JSAFE_InvalidUseException(MSG_UNWRAP_NEEDS_INIT);
        }

        if (devices == null) {
            devices = getDevice();
        }
        
        if (asBER) {
            int[] encSecKeyIndices = Pkcs8Codec.locateEncryptedData(wrappedKey, offset);
            offset = encSecKeyIndices[0];
            len = encSecKeyIndices[1];
        }

        byte [] keyData = null;
        try 
        {
            keyData = new byte[getOutputBufferSize(len)];
            int offsetUpdate = 0;
            offsetUpdate = decryptUpdate(wrappedKey, offset, len, keyData, offsetUpdate);
            offsetUpdate += decryptFinal(keyData, offsetUpdate);

            JSAFE_SecretKey secretKeyOld;

            CryptoModule crypto = CryptoModuleFactory.toDevice(cryptoModule, JSAFE_Object.parseDevices(devices)[0]);

            if (asBER) {
                // The unwrapped data shall have a ber encoding.
                secretKeyOld = SecretKeyBer.decodeSecretKey(crypto, keyData, 0);
            } else {
                // Without BER, the plaintext is raw key bytes for the named algorithm. Only the
                // offsetUpdate bytes actually written are used, not the whole buffer.
                secretKeyOld = SecretKeyCreator.createSecretKey(algorithm, crypto);
                secretKeyOld.setSecretKeyData(keyData, 0, offsetUpdate);
            }

            return secretKeyOld;
        } catch (Exception except) {
            throw new JSAFE_InvalidUseException(except);
        } finally {
            SensitiveDataWiper.clear(keyData);
        }
    }

    @Deprecated
	public byte[] wrapPrivateKey(JSAFE_PrivateKey key, boolean asBER)
        throws JSAFE_InvalidUseException
    {
        // A null format means the key's own default wrapping format is used.
        return wrapPrivateKey(key, asBER, null);
    }
    
    /**
     * A format ending in "PEM" or starting with "SSLC" is handled by encodePrivateKey instead of
     * wrapping. Any other explicit format must be one of the key's supported get formats and must
     * end in "BER". Otherwise the search runs past the end and the format is rejected. For
     * example, a supported format ending in "DER" still fails. Wrapping errors are rethrown as
     * JSAFE_InvalidUseException.
     */
    @Deprecated
    public byte[] wrapPrivateKey(JSAFE_PrivateKey key, boolean asBER, String keyWrappingFormat)
        throws JSAFE_InvalidUseException
    {
        if (key == null) {
            throw new JSAFE_InvalidUseException(MSG_KEY_TO_WRAP_NULL);
        }
        
        if (keyWrappingFormat != null) {
            if (keyWrappingFormat.endsWith("PEM") || keyWrappingFormat.startsWith("SSLC")) {
                try {
                    return encodePrivateKey(key, keyWrappingFormat);    
                } catch (Exception e) {
                    throw new JSAFE_InvalidUseException(e);
                }
            } else {
                String[] keyWrappingFormats = key.getSupportedGetFormats();
                int i;
                for (i = 0; i < keyWrappingFormats.length; i++) {
                    if (keyWrappingFormat.equals(keyWrappingFormats[i]) && keyWrappingFormat.endsWith("BER")) {
                        break;
                    }
                }
                if (i >= keyWrappingFormats.length) {
                    throw new JSAFE_InvalidUseException(MessageUtils.concat("The format, ", keyWrappingFormat, ", is not valid for this key"));
                }
            }
        }
        
        try {
            return wrapKeyWithFormat(key, asBER, keyWrappingFormat);
        } catch (JSAFE_Exception except) {
            throw new JSAFE_InvalidUseException(except);
        }
    }
    
	@Deprecated
	public byte[] wrapPublicKey(JSAFE_PublicKey key, boolean asBER)
    	throws JSAFE_InvalidUseException {

		// A null key is rejected up front. Any failure during wrapping is reported as
		// JSAFE_InvalidUseException.
		if (key == null) {
       		throw new JSAFE_InvalidUseException(MSG_KEY_TO_WRAP_NULL);
        }
        try {
            return wrapKey(key, asBER);
        } catch (Exception except) {
            throw new JSAFE_InvalidUseException(except);
        }
    }

    @Deprecated
	public byte[] wrapSecretKey(JSAFE_SecretKey key, boolean asBER)
    	throws JSAFE_InvalidUseException {

		// A null key is rejected up front. The key's default wrapping format is used, and failures
		// become JSAFE_InvalidUseException.
		if (key == null) {
	    		throw new JSAFE_InvalidUseException(MSG_KEY_TO_WRAP_NULL);
	    }
			
        try {
            return wrapKey(key, asBER);
        } catch (Exception except) {
            throw new JSAFE_InvalidUseException(except);
        }
    }
}
