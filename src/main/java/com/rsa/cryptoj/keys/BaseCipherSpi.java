/*
 * Adapts a module-level symmetric Cipher to the JCE CipherSpi contract, and leaves parameter
 * building and the cipher name to subclasses through createParams and getCipherName. engineInit
 * must run first. It checks the key, records the JCE mode and its two-value form, and creates the
 * module cipher on first use, selecting a module when none was given and wrapping GCM ciphers in
 * AadTrackingCipher. It then builds parameters and initializes the cipher. The update, doFinal,
 * output-size and IV methods then delegate to that cipher and turn its exceptions into their JCE
 * counterparts. Key wrapping and unwrapping go through the same doFinal path and wipe the
 * intermediate key bytes afterwards.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SymmCipher;
import com.rsa.jsafe.provider.PKCS11Key;
import com.rsa.jsafe.provider.SensitiveData;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Abstract base class providing {@link CipherSpi} implementation common to 
 * more than  one supported cipher.
 */
public abstract class BaseCipherSpi extends CipherSpi {

    private static final String INVALID_OUTPUT_MESSAGE = "Invalid output.";
    private static final String PADDING_INVALID_MESSAGE = "The padding is invalid.";
    private static final String ENCODED_KEY_NULL_MESSAGE = "Encoded key data is null.";

    public static final String INVALID_PARAMS_MESSAGE = "Invalid Algorithm Parameters.";

    public static final String UNSUPPORTED_SPEC_MESSAGE = "Unsupported parameter spec: ";

    static final String INVALID_KEY_MESSAGE = "Invalid key.";

    private static final String KEY_NULL_MESSAGE = "Key is null.";

    private static final String WRAPPED_KEY_NULL_MESSAGE = "Wrapped key is null.";

    private static final String NOT_SECRET_KEY_MESSAGE = "Not a secret key.";

    /**
     * Passed unchanged to module selection, the key factories and RandomSourceFactory, together
     * with providers.
     */
    final SecurityContext context;
    /**
     * The JCE algorithm name; checkKey requires a key's algorithm to contain it, while
     * engineGetKeySize requires it to contain the key's algorithm.
     */
    final String algorithm;

    final List providers;
    /**
     * May start null, in which case the first engineInit stores the module that ModuleSelector
     * chose; decodeKey and toKeyHandle then use that module.
     */
    CryptoModule module;

    /**
     * Null until the first engineInit, so until then engineGetOutputSize throws and engineGetIV
     * returns null; later inits reuse the same instance and only re-initialize it.
     */
    Cipher cipher;
    int opmode;
    /**
     * Two-value form from toCipherMode; engineInit sets it before createParams runs, so subclasses
     * can read the current direction there.
     */
    int mode;
    /**
     * Parameters last built by createParams and handed to cipher.init.
     */
    AlgInputParams params;

    public BaseCipherSpi(String algorithm, SecurityContext context, List providers, CryptoModule module) {
        this.algorithm = algorithm;
        this.context = context;
        this.providers = providers;
        this.module = module;
    }
    
    // Maps JCE encrypt/wrap modes to 1 and everything else to 2
    static int toCipherMode(int jcmode) {
        // ENCRYPT_MODE (1) and WRAP_MODE (3) give 1; DECRYPT_MODE (2), UNWRAP_MODE (4) and any
        // other value give 2.
        return (jcmode == javax.crypto.Cipher.ENCRYPT_MODE || jcmode == javax.crypto.Cipher.WRAP_MODE) ? 1 : 2;
    }

    /**
     * Decodes key from encoded form to the Key object. 
     */
    private static Key decodeKey(final String algorithm, int wrappedKeyType, SecurityContext context, List providers, CryptoModule module,
                                 final byte[] encodedKey) throws NoSuchAlgorithmException {
        // Secret keys are rebuilt as a raw SecretKeySpec and, when a factory exists for the
        // algorithm, passed through it.
        if (wrappedKeyType == javax.crypto.Cipher.SECRET_KEY) {
            final SecretKeySpec keySpec = new SecretKeySpec(encodedKey, algorithm);
            final AbstractSecretKeyFactory factory;
            try {
                factory = ServiceFactory.createSecretKeyFactory(algorithm, context, providers, module);
            } catch (NoSuchAlgorithmException ignored) {
                // Without a secret key factory for this algorithm, the plain SecretKeySpec itself
                // is returned as the key.
                return keySpec;
            }
            try {
                return factory.engineGenerateSecret(keySpec);
            } catch (InvalidKeySpecException e) {
                // the key factory does not support such key, so the algorithm is reported as unsupported
                throw new NoSuchAlgorithmException(e.getMessage());
            }

        }
        else {
            // PrivateKey or PublicKey
            final BaseKeyFactory factory = ServiceFactory.createKeyFactory(algorithm, context, providers, module);
            try {
                // engineUnwrap has already limited the type to the three JCE kinds, so public keys
                // are read as X.509 encodings and anything else as PKCS#8 private keys.
                return (wrappedKeyType == javax.crypto.Cipher.PUBLIC_KEY) ?
                factory.engineGeneratePublic(new X509EncodedKeySpec(encodedKey)) :
                factory.engineGeneratePrivate(new PKCS8EncodedKeySpec(encodedKey));
            } catch (InvalidKeySpecException e) {
                // the key factory does not support such key, so the algorithm is reported as unsupported
                throw new NoSuchAlgorithmException(e.getMessage());
            }
        }
    }

    /**
     * Guards engineUnwrap: the type must be SECRET_KEY, PUBLIC_KEY or PRIVATE_KEY, and a null or
     * zero-length wrapped key is refused before any decryption is tried.
     */
    static void checkWrappedKey(final byte[] wrappedKey, final int wrappedKeyType) throws InvalidKeyException {
        if (wrappedKeyType != javax.crypto.Cipher.SECRET_KEY &&
            wrappedKeyType != javax.crypto.Cipher.PUBLIC_KEY &&
            wrappedKeyType != javax.crypto.Cipher.PRIVATE_KEY) {
            throw new InvalidKeyException("Specified wrappedKeyType not supported.");
        }
        if ((wrappedKey == null || wrappedKey.length == 0)) {
            throw new InvalidKeyException(WRAPPED_KEY_NULL_MESSAGE);
        }
    }

    /**
     * Builds the module parameters from the key and the caller's spec; it runs after mode is set,
     * and receives null when the caller gave no spec.
     */
    abstract AlgInputParams createParams(final Key key, final AlgorithmParameterSpec jcparams,
                                         SecureRandom secureRandom)
            throws InvalidAlgorithmParameterException, InvalidKeyException;

    /**
     * Name passed to the module when the cipher is created; a name containing /GCM/ also makes
     * engineInit wrap the cipher in AadTrackingCipher.
     */
    abstract String getCipherName();

    /**
     * Substring test: a key whose algorithm contains this cipher's algorithm passes, and a null
     * key fails.
     */
    void checkKey(final Key key) throws InvalidKeyException {
        if (key == null || !key.getAlgorithm().contains(this.algorithm)) {
            throw new InvalidKeyException(BaseCipherSpi.INVALID_KEY_MESSAGE);
        }
    }

    /**
     * Only rejects an offset beyond the array end; an offset equal to output.length passes.
     */
    void checkOutput(final byte[] output, final int outputOffset) {
        if (output.length < outputOffset) {
            throw new IllegalArgumentException(INVALID_OUTPUT_MESSAGE);
        }
    }

    /**
     * Wraps the key with its own algorithm name and this instance's module; engineInit clears the
     * handle once init finishes or fails.
     */
    SecretKeyWrapper toKeyHandle(Key key) {
        return SecretKeyWrapper.fromKeyWithModule(key, key.getAlgorithm(), context, providers, this.module);
    }

    /**
     * engineInit calls this instead of initializing when it receives ClearSignatureParams.
     */
    public void releaseCipher() {
        SensitiveDataWiper.clearSensitive(cipher);
    }

    public int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws BadPaddingException, IllegalBlockSizeException {
        // The caller's buffer offset is validated before anything reaches the cipher.
        checkOutput(output, outputOffset);
        try {
            return this.cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
        } catch (com.rsa.crypto.BadPaddingException e) {
            // A module padding failure becomes AEADBadTagException for GCM and CCM, and
            // BadPaddingException otherwise.
            throw badPadding(e);
        } catch (com.rsa.crypto.IllegalBlockSizeException e) {
            throw new IllegalBlockSizeException(e.getMessage());
        } catch (com.rsa.crypto.InvalidAlgorithmParameterException e) {
            // Module parameter errors are reported as IllegalBlockSizeException, since this method
            // declares only BadPaddingException and IllegalBlockSizeException.
            throw new IllegalBlockSizeException(e.getMessage());
        }
    }

    public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws BadPaddingException, IllegalBlockSizeException {
        // Sized from getOutputSize and then truncated to the count doFinal wrote; e.g. a 16-byte
        // estimate with 5 bytes written returns a 5-byte array.
        final byte[] output = new byte[engineGetOutputSize(inputLen)];
        final int length;
        try {
            boolean emptyInput = inputLen == 0;
            // When inputLen is 0 a new empty array is passed, so a null input array is accepted
            // for empty input.
            final byte[] data = emptyInput ? new byte[0] : input;
            length = this.cipher.doFinal(data, inputOffset, inputLen, output, 0);
        } catch (com.rsa.crypto.BadPaddingException e) {
            throw badPadding(e);
        } catch (com.rsa.crypto.IllegalBlockSizeException e) {
            throw new IllegalBlockSizeException(e.getMessage());
        } catch (com.rsa.crypto.InvalidAlgorithmParameterException e) {
            throw new IllegalBlockSizeException(e.getMessage());
        }
        return ByteUtil.truncate(length, output);
    }

    // An AEAD cipher (GCM, CCM) fails on its tag, which the JDK reports as AEADBadTagException.
    private BadPaddingException badPadding(com.rsa.crypto.BadPaddingException e) {
        // The choice rests only on the module cipher's algorithm string containing /GCM/ or /CCM/.
        String alg = this.cipher.getAlg();
        return alg.contains("/GCM/") || alg.contains("/CCM/") ? new AEADBadTagException(e.getMessage()) : new BadPaddingException(e.getMessage());
    }

    public byte[] engineGetIV() {
        if (this.cipher == null) {
            return null;
        }
        // The IV is read from the module cipher's current parameters under the key iv, not from
        // this.params.
        final AlgInputParams params = (AlgInputParams) this.cipher.getAlgorithmParams();
        if (params == null) {
            return null;
        }
        return (byte[]) params.get("iv");
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException(KEY_NULL_MESSAGE);
        }
        if (key instanceof PKCS11Key) {
            // A device key exposes no key material, so its size is reported as 0.
            return 0;
        }

        if (!(key instanceof SecretKey)) {
            throw new InvalidKeyException(NOT_SECRET_KEY_MESSAGE);
        }
        String algorithm = key.getAlgorithm();
        // The direction is the reverse of checkKey: this cipher's algorithm must contain the key's
        // algorithm.
        if (!this.algorithm.contains(algorithm)) {
            throw new InvalidKeyException("Wrong key algorithm: " + algorithm + ", expected "+this.algorithm+".");
        }
        String format = key.getFormat();
        if (!"RAW".equals(format)) {
            throw new InvalidKeyException("Unsupported encoding format, expected RAW.");
        }

        // Size in bits from the raw encoding; e.g. a 32-byte key gives 256.
        final byte[] encoded = key.getEncoded();
        return encoded.length * 8;
    }

    public int engineGetOutputSize(int inputLen) {
        if (this.cipher == null) {
            throw new IllegalStateException("Cipher not initialized.");
        }
        if (inputLen < 0) {
            throw new IllegalArgumentException("inputLen parameter is negative");
        }
        try {
            return this.cipher.getOutputSize(inputLen);
        } catch (CryptoException e) {
            // Module errors become IllegalStateException because this method declares no checked
            // exceptions.
            throw new IllegalStateException(e.getMessage());
        }
    }

    protected AlgorithmParameters engineGetParameters() {
        // This base reports no parameters; PbeCipher overrides it.
        return null;
    }

    public abstract void engineInit(int opmode, Key key, AlgorithmParameters params, java.security.SecureRandom random)
            throws InvalidAlgorithmParameterException, InvalidKeyException;

    public void engineInit(int opmode, Key key, java.security.SecureRandom random) throws InvalidKeyException {
        try {
            // Delegates with a null spec; a parameter failure is rethrown as InvalidKeyException
            // with the original as its cause, because this overload may declare only
            // InvalidKeyException.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e);
        }
    }

    public void engineInit(int opmode, Key key, final AlgorithmParameterSpec params,
                           java.security.SecureRandom randomSource)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // a marker spec only releases the cipher
        if (params instanceof ClearSignatureParams) {
            this.releaseCipher();
            return;
        }

        // The key is checked before any state changes, so a rejected key leaves opmode, mode and
        // cipher as they were.
        checkKey(key);
        this.opmode = opmode;
        this.mode = toCipherMode(opmode);
        // The cipher is created once per instance and reused by later inits with other keys or
        // modes.
        if (this.cipher == null) {
            if(this.module != null) {
                this.cipher = this.module.newSymmetricCipher(getCipherName());
            } else {
                // ModuleSelector reports the module it picked through this one-element array,
                // which is kept so key handles and decoded keys use the same module.
                final CryptoModule[] holder = new CryptoModule[1];
                this.cipher = ModuleSelector.getSymmetricCipher(getCipherName(), context, providers, holder);
                this.module = holder[0];
            }
            // As JSAFE_SymmetricCipher does, GCM tracks its additional authenticated data over the module cipher.
            if (getCipherName().contains("/GCM/"))
                this.cipher = new AadTrackingCipher((SymmCipher) this.cipher);
        }

        // The handle is created before the try, so the finally block clears it on every outcome
        // once it exists.
        final SecretKeyWrapper keyHandle = toKeyHandle(key);
        final SecureRandom secureRandom = RandomSourceFactory.toSecureRandom(randomSource, context);
        try {
            if (this.mode == 1) {
                // Only the encrypt-or-wrap direction applies the secret key to module policy;
                // decrypt and unwrap skip this call.
                PolicyOperations.applySecretKey(3, this.module, keyHandle.getSecretKey());
            }
            // Parameters are built after mode is recorded, so createParams sees the direction of
            // this init.
            this.params = createParams(key, params, secureRandom);
            this.cipher.init(this.mode, keyHandle.getSecretKey(), this.params, secureRandom);
        } catch (com.rsa.crypto.InvalidAlgorithmParameterException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage());
        } catch (com.rsa.crypto.InvalidKeyException e) {
            throw new InvalidKeyException(e.getMessage());
        } finally {
            keyHandle.clear();
        }
    }

    public abstract void engineSetMode(String mode) throws NoSuchAlgorithmException;

    public abstract void engineSetPadding(String padding) throws NoSuchPaddingException;

    protected Key engineUnwrap(final byte[] wrappedKey, final String wrappedKeyAlgorithm, final int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {

        checkWrappedKey(wrappedKey, wrappedKeyType);
        byte[] unwrappedKey = null;
        try {
            // Decrypt the wrapped key
            unwrappedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
            //Re-create key from decrypted data
            return decodeKey(wrappedKeyAlgorithm, wrappedKeyType, context, providers, module, unwrappedKey);
        } catch (IllegalBlockSizeException e) {
            // Decryption failures surface as InvalidKeyException because unwrap declares only
            // InvalidKeyException and NoSuchAlgorithmException.
            throw new InvalidKeyException(e.getMessage());
        } catch (BadPaddingException e) {
            throw new InvalidKeyException(e.getMessage());
        } finally {
            // The decrypted key bytes are wiped whether decoding succeeded or failed.
            SensitiveDataWiper.clear(unwrappedKey);
        }
    }

    public int engineUpdate(final byte[] input, final int offset, final int length, final byte[] output,
                            final int outputOffset) {
        checkOutput(output, outputOffset);
        return this.cipher.update(input, offset, length, output, outputOffset);
    }

    public byte[] engineUpdate(final byte[] input, final int offset, final int length) {
        final int outputSize = engineGetOutputSize(length);
        // The buffer is one block larger than getOutputSize(length), and the result is trimmed to
        // what update wrote; e.g. block size 16 and estimate 32 allocate 48 bytes.
        final byte[] output = new byte[this.cipher.getBlockSize() + outputSize];
        final int outputLen = this.cipher.update(input, offset, length, output, 0);
        return ByteUtil.truncate(outputLen, output);
    }

    public byte[] engineWrap(final Key key) throws InvalidKeyException, IllegalBlockSizeException {
        byte[] encodedKey = null;
        if (key == null) {
            throw new InvalidKeyException(KEY_NULL_MESSAGE);
        }
        try {
            // Keys with no encoding return null here and are refused.
            encodedKey = key.getEncoded();
            if (encodedKey == null) {
                throw new InvalidKeyException(ENCODED_KEY_NULL_MESSAGE);
            }
            // Wrapping is a single doFinal over the key's encoding.
            return engineDoFinal(encodedKey, 0, encodedKey.length);
        } catch (BadPaddingException e) {
            // wrapping reports padding failures as IllegalBlockSizeException
            throw new IllegalBlockSizeException(PADDING_INVALID_MESSAGE);
        } finally {
            // The copy of the key encoding is wiped even when encryption fails.
            SensitiveData.clear(encodedKey);
        }
    }
}
