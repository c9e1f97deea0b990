/*
 * Adapts a public/private-key cipher from the crypto module to the JCE CipherSpi contract. At
 * construction it picks the first available module for the security context. engineInit turns the
 * caller's parameters into AlgInputParams, calls prepare(), imports the key into that module, runs
 * a policy check when encrypting or wrapping, and then initializes the cipher. Update, doFinal,
 * wrap and unwrap then forward to that cipher and turn its exceptions into JCE ones. The imported
 * key is kept so that it can be wiped on the next init or through releaseResources.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.Key;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.ProviderFactory;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

public abstract class CipherEngine extends CipherSpi
{
    final SecurityContext engineType;
    final String algorithmName;
    
    /**
     * Set only when a provider list was given, but engineInit reads it on every call.
     */
    CryptoModule cryptoModule;
    
    String moduleName;
    
    Cipher cipher;
    
    /**
     * The module-side copy of the last imported key, held only so it can be wiped later.
     */
    private Key cachedKey;
    
    final List providers;
    
    static final String nullKeyMessage = "Invalid key, was null";
    
    private static final String invalidKeyMessage = "Invalid key.";
    
    public CipherEngine(final String algorithmName, final SecurityContext engineType, final List providers) {
        this.engineType = engineType;
        this.algorithmName = algorithmName;
        this.providers = providers;
        if (this.providers != null) {
            this.cryptoModule = CryptoModuleFactory.getFirstAvailableModule(engineType, providers);
        }
    }
    
    protected abstract AlgInputParams toCryptoParams(final AlgorithmParameterSpec p0) throws InvalidAlgorithmParameterException;
    
    PrivateKey toPrivateKey(final java.security.PrivateKey privateKey) throws InvalidKeyException {
        // Converts the key for the module; if the import gives null, the key must be an
        // AbstractPrivateKey, and the key it wraps is used as is.
        this.cachedKey = BaseKeyFactory.importPrivateKey(privateKey, this.getCipherName(), this.cryptoModule);
        if (this.cachedKey == null) {
            return ((AbstractPrivateKey)privateKey).getKey();
        }
        return (PrivateKey)this.cachedKey;
    }
    
    PublicKey toPublicKey(final java.security.PublicKey publicKey) throws InvalidKeyException {
        // Same pattern for public keys, except the fallback cast is to BaseKey.
        this.cachedKey = BaseKeyFactory.importPublicKey(publicKey, this.getCipherName(), this.cryptoModule);
        if (this.cachedKey == null) {
            return ((BaseKey)publicKey).getKey();
        }
        return (PublicKey)this.cachedKey;
    }
    
    protected abstract AlgorithmParameterSpec toParameterSpec(final AlgorithmParameters p0) throws InvalidAlgorithmParameterException;
    
    abstract void prepare();
    
    protected void initRandom(final SecureRandom secureRandom) {
    }
    
    abstract String getCipherName();
    
    public void releaseResources() {
        // Wipes both the cipher state and the imported key; engineInit calls this when it is given
        // ClearSignatureParams.
        SensitiveDataWiper.clearSensitive(this.cipher);
        SensitiveDataWiper.clearSensitive(this.cachedKey);
    }
    
    @Override
    public int engineDoFinal(final byte[] array, final int n, final int n2, final byte[] array2, final int n3) throws BadPaddingException, IllegalBlockSizeException {
        try {
            // Library exceptions are rethrown as their javax.crypto namesakes with the same
            // message, so callers only see JCE types.
            return this.cipher.doFinal(array, n, n2, array2, n3);
        }
        catch (com.rsa.crypto.IllegalBlockSizeException ex) {
            throw new javax.crypto.IllegalBlockSizeException(ex.getMessage());
        }
        catch (com.rsa.crypto.BadPaddingException ex2) {
            throw new javax.crypto.BadPaddingException(ex2.getMessage());
        }
    }
    
    @Override
    public byte[] engineDoFinal(final byte[] array, final int n, final int n2) throws BadPaddingException, IllegalBlockSizeException {
        // The buffer is sized from getOutputSize; -1 from it means the input length cannot be
        // processed and becomes IllegalBlockSizeException.
        final int outputSize = this.cipher.getOutputSize(n2);
        if (outputSize == -1) {
            throw new javax.crypto.IllegalBlockSizeException("Invalid input data length.");
        }
        final byte[] array2 = new byte[outputSize];
        try {
            // The buffer may be bigger than what doFinal writes, so the written count and the
            // buffer go to ByteUtil.truncate.
            return ByteUtil.truncate(this.cipher.doFinal(array, n, n2, array2, 0), array2);
        }
        catch (com.rsa.crypto.IllegalBlockSizeException ex) {
            throw new javax.crypto.IllegalBlockSizeException(ex.getMessage());
        }
        catch (com.rsa.crypto.BadPaddingException ex2) {
            throw new javax.crypto.BadPaddingException(ex2.getMessage());
        }
    }
    
    @Override
    protected int engineGetBlockSize() {
        // prepare() runs first so subclass setup is done before the cipher is queried.
        this.prepare();
        return this.cipher.getBlockSize();
    }
    
    @Override
    protected byte[] engineGetIV() {
        return null;
    }
    
    @Override
    public abstract int engineGetKeySize(final java.security.Key p0) throws InvalidKeyException;
    
    @Override
    public int engineGetOutputSize(final int n) {
        return this.cipher.getOutputSize(n);
    }
    
    @Override
    public void engineInit(final int n, final java.security.Key key, final AlgorithmParameters algorithmParameters, final java.security.SecureRandom secureRandom) throws InvalidAlgorithmParameterException, InvalidKeyException {
        // A subclass turns the parameters into a spec; a conversion failure comes out as
        // InvalidAlgorithmParameterException.
        this.engineInit(n, key, this.toParameterSpec(algorithmParameters), secureRandom);
    }
    
    @Override
    public void engineInit(final int n, final java.security.Key key, final java.security.SecureRandom secureRandom) throws InvalidKeyException {
        try {
            // This overload may only throw InvalidKeyException, so a parameter error from the main
            // engineInit is rethrown as one with the same message.
            this.engineInit(n, key, (AlgorithmParameterSpec)null, secureRandom);
        }
        catch (InvalidAlgorithmParameterException ex) {
            throw new InvalidKeyException(ex.getMessage());
        }
    }
    
    @Override
    public void engineInit(final int n, final java.security.Key key, final AlgorithmParameterSpec algorithmParameterSpec, final java.security.SecureRandom secureRandom) throws InvalidAlgorithmParameterException, InvalidKeyException {
        // ClearSignatureParams is a signal rather than parameters: resources are wiped and the
        // cipher is left uninitialized.
        if (algorithmParameterSpec instanceof ClearSignatureParams) {
            this.releaseResources();
            return;
        }
        if (key == null) {
            throw new InvalidKeyException("Invalid key.");
        }
        int n2;
        // JCE opmodes become module modes: ENCRYPT_MODE (1) and WRAP_MODE (3) become 1, while
        // DECRYPT_MODE (2), UNWRAP_MODE (4) and any other value become 2.
        if (n == 1 || n == 3) {
            n2 = 1;
        }
        else {
            n2 = 2;
        }
        SecureRandom create = null;
        try {
            // The spec is converted before prepare() and before key import, so a bad spec fails
            // before any key material is made.
            final AlgInputParams cryptoParams = this.toCryptoParams(algorithmParameterSpec);
            this.prepare();
            // When the module's device type is PKCS11, no random source is made and the cipher
            // gets null.
            if (!this.cryptoModule.getDeviceType().equals(Device.PKCS11.toString())) {
                create = RandomSourceFactory.create(secureRandom, this.engineType);
            }
            // The key from an earlier init is wiped before it is replaced.
            SensitiveDataWiper.clearSensitive(this.cachedKey);
            Key key2;
            if (key instanceof java.security.PublicKey) {
                key2 = this.toPublicKey((java.security.PublicKey)key);
                if (n2 == 1) {
                    // The policy check runs only in mode 1, that is, encrypt or wrap.
                    PolicyOperations.applyPublicKey(3, this.cryptoModule, (PublicKey)key2);
                }
                // initRandom is called only on the public-key path; the default version does
                // nothing.
                this.initRandom(create);
            }
            else {
                // Keys that are neither public nor private, such as secret keys, are rejected.
                if (!(key instanceof java.security.PrivateKey)) {
                    throw new InvalidKeyException("Invalid key.");
                }
                key2 = this.toPrivateKey((java.security.PrivateKey)key);
                if (n2 == 1) {
                    PolicyOperations.applyPrivateKey(3, this.cryptoModule, (PrivateKey)key2);
                }
            }
            this.cipher.init(n2, key2, cryptoParams, create);
        }
        catch (com.rsa.crypto.InvalidKeyException ex) {
            throw new InvalidKeyException(ex.getMessage());
        }
        catch (com.rsa.crypto.InvalidAlgorithmParameterException ex2) {
            throw new InvalidAlgorithmParameterException(ex2.getMessage());
        }
    }
    
    @Override
    protected java.security.Key engineUnwrap(final byte[] array, final String s, final int n) throws InvalidKeyException, NoSuchAlgorithmException {
        if (array == null || array.length == 0) {
            throw new InvalidKeyException("Wrapped key is null.");
        }
        byte[] engineDoFinal;
        try {
            // The wrapped bytes are decrypted with the same doFinal path; padding or length
            // failures become InvalidKeyException.
            engineDoFinal = this.engineDoFinal(array, 0, array.length);
        }
        catch (IllegalBlockSizeException ex) {
            throw new InvalidKeyException(ex.getMessage());
        }
        catch (BadPaddingException ex2) {
            throw new InvalidKeyException(ex2.getMessage());
        }
        final Provider provider = ProviderFactory.getProvider(this.engineType, this.providers);
        // keyType 3 is SECRET_KEY: the provider's SecretKeyFactory is tried first, and if the
        // algorithm is unknown or the spec is rejected, a raw SecretKeySpec of the decrypted bytes
        // is returned instead.
        if (n == 3) {
            try {
                return SecretKeyFactory.getInstance(s, provider).generateSecret(new SecretKeySpec(engineDoFinal, s));
            }
            catch (NoSuchAlgorithmException ex3) {
                return new SecretKeySpec(engineDoFinal, s);
            }
            catch (InvalidKeySpecException ex4) {
                return new SecretKeySpec(engineDoFinal, s);
            }
        }
        try {
            final KeyFactory instance = KeyFactory.getInstance(s, provider);
            // keyType 1 (PUBLIC_KEY) expects an X.509 encoding; any other value is treated as
            // PKCS#8 private-key bytes.
            if (n == 1) {
                return instance.generatePublic(new X509EncodedKeySpec(engineDoFinal));
            }
            return instance.generatePrivate(new PKCS8EncodedKeySpec(engineDoFinal));
        }
        catch (InvalidKeySpecException ex5) {
            // A malformed encoding is reported as NoSuchAlgorithmException; a
            // NoSuchAlgorithmException from KeyFactory.getInstance passes through as is.
            throw new NoSuchAlgorithmException(ex5.getMessage());
        }
    }
    
    @Override
    public int engineUpdate(final byte[] array, final int n, final int n2, final byte[] array2, final int n3) {
        try {
            return this.cipher.update(array, n, n2, array2, n3);
        }
        catch (CryptoException ex) {
            // This override declares no checked exceptions, so module failures are wrapped in
            // IllegalStateException.
            throw new IllegalStateException(ex);
        }
    }
    
    @Override
    public byte[] engineUpdate(final byte[] array, final int n, final int n2) {
        try {
            // Sized the same way as the byte-array doFinal, except that -1 gives
            // IllegalStateException.
            final int outputSize = this.cipher.getOutputSize(n2);
            if (outputSize == -1) {
                throw new IllegalStateException("Invalid input data length.");
            }
            final byte[] array2 = new byte[outputSize];
            return ByteUtil.truncate(this.cipher.update(array, n, n2, array2, 0), array2);
        }
        catch (CryptoException ex) {
            throw new IllegalStateException(ex);
        }
    }
    
    @Override
    public byte[] engineWrap(final java.security.Key key) throws InvalidKeyException, IllegalBlockSizeException {
        if (key == null) {
            throw new InvalidKeyException("Invalid key, was null");
        }
        try {
            // Only the encoded form is wrapped, so keys with no encoding are rejected before any
            // cipher work.
            final byte[] encoded = key.getEncoded();
            if (encoded == null) {
                throw new InvalidKeyException("Encoded key data is null.");
            }
            return this.engineDoFinal(encoded, 0, encoded.length);
        }
        catch (BadPaddingException ex) {
            // engineWrap cannot throw BadPaddingException, so a padding failure is reported as
            // IllegalBlockSizeException.
            throw new IllegalBlockSizeException("The padding is invalid: " + ex.getMessage());
        }
    }
}
