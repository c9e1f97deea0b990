/*
 * Implements the JCE KeyAgreementSpi on top of a module key agreement chosen at construction, and
 * leaves the algorithm name, the parameter limits and the spec checks to subclasses. engineInit
 * converts the caller's private key for the chosen module, checks any spec, records and validates
 * the key's domain parameters, and only then initialises the agreement. engineDoPhase converts
 * each peer key, requires its parameters to match the recorded ones, and runs one phase. The
 * generateSecret variants read the agreed secret and either copy it out or build a secret key from
 * it.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DHPublicKey;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.Key;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecureRandom;

import java.io.Serializable;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class KeyAgreementBase
extends KeyAgreementSpi
implements Serializable {
    private static final String tlsPremasterName = "TlsPremasterSecret";
    private static final String keyBuildErrorPrefix = "Cannot build a secret key of algorithm ";
    /**
     * Set from the private key at init. If it is still null when a peer key arrives, it is taken
     * from that key.
     */
    protected DomainParams domainParams;
    private SecureRandom secureRandom;
    /**
     * Holds the last key produced by toPrivateKey or toPublicKey. It is null when the caller's own
     * key was used, and it is wiped after each phase and before each re-init.
     */
    private Key resolvedKey;
    protected final KeyAgreement keyAgreement;
    private final CryptoModule cryptoModule;
    private final SecurityContext context;
    private final List options;

    /**
     * ModuleSelector fills the one-element array with the module that supplied the agreement.
     * Later key imports and result wrappers target that same module.
     */
    public KeyAgreementBase(String algorithm, SecurityContext context, List options) {
        CryptoModule[] moduleHolder = new CryptoModule[1];
        this.keyAgreement = ModuleSelector.getKeyAgreement(algorithm, context, options, moduleHolder);
        this.cryptoModule = moduleHolder[0];
        this.context = context;
        this.options = options;
    }

    /**
     * Returns null for keys that are neither DH nor EC, and paramsMatch then treats that as a
     * mismatch.
     */
    private DomainParams domainParamsOf(Key key) {
        if (key instanceof PrivateKey) {
            if (key instanceof DHPrivateKey) {
                return ((DHPrivateKey)key).getParams();
            }
            if (key instanceof ECPrivateKey) {
                return ((ECPrivateKey)key).getParams();
            }
        } else if (key instanceof PublicKey) {
            if (key instanceof DHPublicKey) {
                return ((DHPublicKey)key).getParams();
            }
            if (key instanceof ECPublicKey) {
                return ((ECPublicKey)key).getParams();
            }
        }
        return null;
    }

    // Falls back to the key wrapped by this provider when no imported key is produced.
    PrivateKey toPrivateKey(java.security.PrivateKey privateKey) throws InvalidKeyException {
        this.resolvedKey = BaseKeyFactory.importPrivateKey(privateKey, this.getAlgorithmName(), this.cryptoModule);
        Key key = this.resolvedKey;
        if (key == null) {
            return ((AbstractPrivateKey)privateKey).getKey();
        }
        return (PrivateKey)key;
    }

    PublicKey castPublicKey(Key key) {
        return (PublicKey)key;
    }

    /**
     * Uses the same lookup as toPrivateKey. A key that cannot be imported must already be a
     * BaseKey, whose inner key is then used directly.
     */
    PublicKey toPublicKey(java.security.PublicKey publicKey) throws InvalidKeyException {
        this.resolvedKey = BaseKeyFactory.importPublicKey(publicKey, this.getAlgorithmName(), this.cryptoModule);
        Key key = this.resolvedKey;
        if (key == null) {
            return ((BaseKey)publicKey).getKey();
        }
        return (PublicKey)key;
    }

    abstract String getAlgorithmName();

    abstract void validateParams(DomainParams domainParams, boolean fipsMode);

    abstract void checkParamSpec(AlgorithmParameterSpec paramSpec, PrivateKey privateKey) throws InvalidAlgorithmParameterException;

    /**
     * Only same-family pairs can match, DH with DH or EC with EC. Mixed or null arguments give
     * false.
     */
    protected boolean paramsMatch(DomainParams first, DomainParams second) {
        if (first instanceof PQGParams && second instanceof PQGParams) {
            return ParamEquality.samePqgParams((PQGParams)first, (PQGParams)second);
        }
        if (first instanceof ECParams && second instanceof ECParams) {
            return ParamEquality.sameCurveParams((ECParams)first, (ECParams)second);
        }
        return false;
    }

    /**
     * Reached through engineInit with ClearSignatureParams.
     */
    void clearState() {
        SensitiveDataWiper.clearSensitive(this.keyAgreement);
        SensitiveDataWiper.clearSensitive(this.resolvedKey);
    }

    public java.security.Key engineDoPhase(java.security.Key key, boolean lastPhase) throws InvalidKeyException {
        if (!(key instanceof java.security.PublicKey)) {
            throw new InvalidKeyException("The given key was not an instance of PublicKey.");
        }
        try {
            PublicKey phaseResult;
            PublicKey peerKey = this.toPublicKey((java.security.PublicKey)key);
            // Lets a phase proceed when init recorded no parameters. The match below then compares
            // the key's parameters with themselves.
            if (this.domainParams == null) {
                this.domainParams = this.domainParamsOf(peerKey);
            }
            if (!this.paramsMatch(this.domainParams, this.domainParamsOf(peerKey))) {
                // Only wipe keys that were created here, not the caller's own key.
                if (!(key instanceof BaseKey) || ((BaseKey)key).getKey() != peerKey) {
                    peerKey.clearSensitiveData();
                }
                throw new InvalidKeyException("Given key does not match initialized key");
            }
            // Peer-key validity is tested only on the Java device, using the random source set at
            // init.
            if (this.cryptoModule.getDeviceType().equalsIgnoreCase(Device.JAVA.toString()) && !peerKey.isValid(this.secureRandom)) {
                throw new InvalidKeyException("Given key is not valid");
            }
            try {
                phaseResult = this.castPublicKey(this.keyAgreement.doPhase(peerKey, lastPhase));
            }
            finally {
                // The imported peer key is wiped whether the phase succeeds or throws. When the
                // caller's key was used directly, resolvedKey is null, so that key is never handed
                // to the wiper.
                SensitiveDataWiper.clearSensitive(this.resolvedKey);
            }
            // A null phase result is passed back as null. Any other result is wrapped as a JCE
            // public key for the same module.
            if (phaseResult == null) {
                return null;
            }
            return KeyWrapperFactory.createPublicKey(this.getAlgorithmName(), phaseResult, this.cryptoModule);
        }
        catch (com.rsa.crypto.InvalidKeyException invalidKeyException) {
            throw new InvalidKeyException(invalidKeyException.getMessage());
        }
    }

    /**
     * Example: a 32-byte secret written at offset 10 needs a buffer of at least 42 bytes. The
     * local copy of the secret is wiped once it has been copied.
     */
    protected int engineGenerateSecret(byte[] output, int offset) throws ShortBufferException {
        byte[] secret = this.engineGenerateSecret();
        if (output.length - offset < secret.length) {
            throw new ShortBufferException("buffer too small");
        }
        System.arraycopy(secret, 0, output, offset, secret.length);
        SensitiveDataWiper.clear(secret);
        return secret.length;
    }

    /**
     * Builds a secret key from the leading bytes of the agreed secret through that cipher's key
     * factory. TlsPremasterSecret returns the whole secret as it is.
     */
    protected SecretKey engineGenerateSecret(String algorithm) throws InvalidKeyException, NoSuchAlgorithmException {
        int keyLength;
        AbstractSecretKeyFactory keyFactory;
        KeySpec keySpec;
        if (algorithm == null) {
            throw new NoSuchAlgorithmException("null algorithm");
        }
        byte[] secret = this.engineGenerateSecret();
        // AES takes the largest size that fits. A 20-byte secret gives a 16-byte key, 28 bytes
        // give 24, and 66 bytes give 32; fewer than 16 bytes fails.
        if (algorithm.equalsIgnoreCase("AES")) {
            keyLength = 16;
            if (secret.length >= 32) {
                keyLength = 32;
            } else if (secret.length >= 24) {
                keyLength = 24;
            } else if (secret.length < 16) {
                throw new InvalidKeyException("Cannot build a secret key of algorithm AES");
            }
            keySpec = new SecretKeySpec(secret, 0, keyLength, "AES");
            keyFactory = new AesKeyFactory(this.context, this.options, null);
        } else if (algorithm.equalsIgnoreCase("DES")) {
            // DESKeySpec uses the first 8 bytes and rejects a shorter secret in its constructor.
            keySpec = new DESKeySpec(secret);
            keyFactory = new DesKeyFactory(this.context, this.options);
        } else if (algorithm.equalsIgnoreCase("DESede") || algorithm.equalsIgnoreCase("TripleDES")) {
            // The same largest-fit rule applies with 24, 16 or 8 bytes. For example, a 20-byte
            // secret yields a 16-byte key.
            keyLength = 24;
            if (secret.length >= 24) {
                keyLength = 24;
            } else if (secret.length >= 16) {
                keyLength = 16;
            } else if (secret.length >= 8) {
                keyLength = 8;
            } else {
                throw new InvalidKeyException("Cannot build a secret key of algorithm DESede");
            }
            keySpec = new SecretKeySpec(secret, 0, keyLength, "DESede");
            keyFactory = new DesEdeKeyFactory(this.context, this.options);
        } else if (algorithm.equalsIgnoreCase("RC2")) {
            // RC2, RC4 and RC5 take the whole secret as key material.
            keySpec = new SecretKeySpec(secret, "RC2");
            keyFactory = new Rc2KeyFactory(this.context, this.options);
        } else if (algorithm.equalsIgnoreCase("RC4")) {
            keySpec = new SecretKeySpec(secret, "RC4");
            keyFactory = new Rc4KeyFactory(this.context, this.options);
        } else if (algorithm.equalsIgnoreCase("TlsPremasterSecret")) {
            return new SecretKeySpec(secret, tlsPremasterName);
        } else if (algorithm.equalsIgnoreCase("RC5")) {
            keySpec = new SecretKeySpec(secret, "RC5");
            keyFactory = new Rc5KeyFactory(this.context, this.options);
        } else {
            throw new NoSuchAlgorithmException(support.text.format.util.MessageUtils.concat("Cannot build a secret key of algorithm ", algorithm));
        }
        try {
            return keyFactory.engineGenerateSecret(keySpec);
        }
        catch (InvalidKeySpecException invalidKeySpecException) {
            throw new InvalidKeyException(support.text.format.util.MessageUtils.concat("Cannot build a secret key of algorithm ", algorithm));
        }
    }

    /**
     * A module key error means no secret can be produced. It is reported as IllegalStateException
     * because this overload declares no checked exceptions.
     */
    public byte[] engineGenerateSecret() {
        try {
            return this.keyAgreement.getSecret();
        }
        catch (com.rsa.crypto.InvalidKeyException invalidKeyException) {
            throw new IllegalStateException(invalidKeyException.getMessage());
        }
    }

    /**
     * Delegates with no spec. A parameter error is rethrown as InvalidKeyException because this
     * overload cannot throw it.
     */
    public void engineInit(java.security.Key key, java.security.SecureRandom random) throws InvalidKeyException {
        try {
            this.engineInit(key, (AlgorithmParameterSpec)null, random);
        }
        catch (InvalidAlgorithmParameterException invalidAlgorithmParameterException) {
            throw new InvalidKeyException(invalidAlgorithmParameterException.getMessage());
        }
    }

    protected void engineInit(java.security.Key key, AlgorithmParameterSpec paramSpec, java.security.SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException {
        PrivateKey privateKey;
        // This parameter type only requests that the sensitive state be wiped.
        if (paramSpec instanceof ClearSignatureParams) {
            this.clearState();
            return;
        }
        if (!(key instanceof java.security.PrivateKey)) {
            throw new InvalidKeyException("The given key was not an instance of PrivateKey.");
        }
        // Wipes any key imported by an earlier init or phase before a new key replaces it.
        SensitiveDataWiper.clearSensitive(this.resolvedKey);
        privateKey = this.toPrivateKey((java.security.PrivateKey)key);
        // This random source is used later when engineDoPhase checks peer keys on the Java device.
        this.secureRandom = RandomSourceFactory.resolve(random, this.context);
        try {
            // The spec is checked before the parameters are recorded, so a failed check leaves the
            // earlier domainParams in place. The module agreement is initialised only after every
            // check has passed.
            this.checkParamSpec(paramSpec, privateKey);
            this.domainParams = this.domainParamsOf(privateKey);
            this.validateParams(this.domainParams, this.context.isFipsMode());
            this.keyAgreement.init(privateKey);
        }
        catch (com.rsa.crypto.InvalidKeyException invalidKeyException) {
            // Only module key errors reach this wipe. InvalidAlgorithmParameterException and
            // unchecked exceptions propagate without it.
            SensitiveDataWiper.clearSensitive(this.resolvedKey);
            throw new InvalidKeyException(invalidKeyException.getMessage());
        }
    }
}
