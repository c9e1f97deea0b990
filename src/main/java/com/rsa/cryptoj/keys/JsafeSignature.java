package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.Key;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.ncm.PKCS11Module;
import com.rsa.jsafe.provider.PKCS11CloseSessionParameterSpec;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;

import java.io.Serializable;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

/**
 * Implements SignatureSpi based on JSAFE SignatureSpi.
 *     Subclasses may override the following methods to perform desired effects:
 *         abstract String algorithmName()
 *         onKeySet(Key key)
 *         applyParameterSpec(AlgorithmParameterSpec paramSpec)
 *
 */
public abstract class JsafeSignature extends Signature implements Serializable, Cloneable {

	private static final String UNSUPPORTED_MESSAGE = 
			"JSAFE provider does not support deprecated methods.";
	private static final String NULL_KEY_MESSAGE = "Key is null.";
	
	Key key;
	SecureRandom random;
	/**
	 * Stays null when no module and no acceptableTypes were given; init then throws until a PKCS11
	 * session spec supplies one.
	 */
	com.rsa.crypto.Signature nativeSignature;
	final String algorithmName;
	final SecurityContext provider;
	/**
	 * The module that created nativeSignature; key imports and parameters must come from this same
	 * module.
	 */
	CryptoModule module;
	
	abstract String algorithmName();
	void onKeySet(Key key) { }
	
	protected void applyParameterSpec(AlgorithmParameterSpec x)
			throws InvalidAlgorithmParameterException {
	}
	
	/**
	 * Construct the signature object.
	 *   Used by subclasses.
	 * @param jsafeAlgorithm - the string used by jsafe to describe the scheme, such as "MD5/RSA".
	 * @param jceAlgorithm - the string used by the application to ask for the scheme, eg "MD5withRSA".
	 * @param provider - normally the instance of SecurityContext that is provided at time of instantiation.
	 * @param acceptableTypes - used to select the module when none is given.
	 * @param module - the module to use, or null.
	 **/
	public JsafeSignature(String jsafeAlgorithm, String jceAlgorithm,
						  SecurityContext provider, List acceptableTypes, CryptoModule module) {
		super(jceAlgorithm);
		this.algorithmName = jsafeAlgorithm;
		this.provider = provider;
		// An explicit module takes precedence over acceptableTypes.
		if (module != null) {
			this.module = module;
			this.nativeSignature = this.module.newSignature(algorithmName);
		} else if (acceptableTypes != null) {
			// One-element array used as an out parameter, which receives the module that the
			// selector chose.
			CryptoModule[] modules = new CryptoModule[1];
			nativeSignature = ModuleSelector.getSignature(algorithmName, provider, acceptableTypes, modules); 
			this.module = modules[0];
		}
	}
	
	PrivateKey convertPrivateKey(java.security.PrivateKey key) 
			throws InvalidKeyException {
		this.key = BaseKeyFactory.importPrivateKey(key, algorithmName(), module);
		// A null import result means the key is used as it stands, so it must then be an
		// AbstractPrivateKey or the cast fails.
		return (this.key == null) ? ((AbstractPrivateKey)key).getKey() : (PrivateKey)this.key;
		
	}
	
	PublicKey convertPublicKey(java.security.PublicKey key) throws InvalidKeyException {
		this.key = BaseKeyFactory.importPublicKey(key, algorithmName(), module);
		// A null import result means the key is used as it stands, so it must then be a BaseKey or
		// the cast fails.
		return (this.key == null) ? ((BaseKey)key).getKey() : (PublicKey)this.key;
	}
	
	AlgInputParams buildInitParams() {
		AlgInputParams p;
		// Null parameters leave the module defaults, with blinding on; explicit parameters are
		// built only to turn blinding off.
		if (FipsConfig.isBlindingDisabled()) {
			p = module.newAlgInputParams();
			p.set("blinding",0);
		} else {
			p = null;
		}
		return p;
	}
	
	
	/** Releases the native signature and the key held by this object.
	 */
	public void releaseResources() {
		// After this call the object cannot sign or verify again until a new session spec
		// recreates the native signature.
		SensitiveDataWiper.clearSensitive(nativeSignature);
		SensitiveDataWiper.clearSensitive(key);
	}
	

	/**
	 * Uses Object.clone() to copy the instance, then
	 *    performs a deep-copy of the native signature.
	 */
	@Override
	public Object clone() {
		try {
			// The shallow copy shares the key and random source with this instance; only the
			// native signature is copied separately.
			final JsafeSignature copy = (JsafeSignature)super.clone();
			copy.nativeSignature = (com.rsa.crypto.Signature)nativeSignature.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			// Cannot happen, since this class implements Cloneable.
			throw new Error("Object.clone() unexpectedly threw CloneNotSupportedException.");
		}
	}
	
	/**
	 * Not supported - throws InvalidParameterException;
	 */
	@Override
	@Deprecated
	protected Object engineGetParameter(String param) {
		throw new InvalidParameterException(UNSUPPORTED_MESSAGE);
	}
	
	/**
	 * Initializes the object to produce signatures with the supplied key, using any SecureRandom.
	 */
	@Override
	protected void engineInitSign(java.security.PrivateKey privateKey) throws InvalidKeyException {
		// A null random lets RandomSourceFactory pick the source from the provider.
		engineInitSign(privateKey, null);
	}
	
	/**
	 * Initializes the object to produce signatures with the supplied key, using the specified SecureRandom.
	 **/
	@Override
	public void engineInitSign(java.security.PrivateKey privateKey, java.security.SecureRandom random) throws InvalidKeyException {
		if (privateKey == null) {
			throw new InvalidKeyException(NULL_KEY_MESSAGE);
		}
		if (nativeSignature == null) {
			throw new IllegalStateException(
					"setParameter(AlgorithmParameterSpec) has not been "
							+ "called beforehand.");
		}
		// Release the previously held key before importing the new one.
		SensitiveDataWiper.clearSensitive(key);
		try {
			
			final PrivateKey k = convertPrivateKey(privateKey);
			// Both calls pass the key and the algorithm to the module before the native init.
			PolicyOperations.applyPrivateKey(2, module, k);
			PolicyOperations.applyString(2, module, algorithmName);
			// Must come before initSign so that subclasses such as EcdsaRaw know the curve before
			// signing.
			onKeySet(k);
			// Kept on the object so that engineSign in EcdsaSignature can prepare the same source
			// again.
			this.random = RandomSourceFactory.create(random, provider);
			nativeSignature.initSign(k, buildInitParams(), this.random);
		} catch (CryptoException e) {
			throw new InvalidKeyException("Invalid key: "+e.getMessage());
		}
	}
	
	/**
	 * Initializes the object to verify signatures using the supplied key.
	 **/
	@Override
	public void engineInitVerify(java.security.PublicKey publicKey) throws InvalidKeyException {
		if (publicKey == null) {
			throw new InvalidKeyException(NULL_KEY_MESSAGE);
		}
		if (nativeSignature == null) {
			throw new IllegalStateException(
					"setParameter(AlgorithmParameterSpec) has not been "
							+ "called beforehand.");
		}
		SensitiveDataWiper.clearSensitive(this.key);
		try {
			final PublicKey k = convertPublicKey(publicKey);
			onKeySet(k);
			nativeSignature.initVerify(k, buildInitParams());
		} catch (CryptoException e) {
			throw new InvalidKeyException("Invalid key: "+e.getMessage());
		}
	}
	
	/**
	 * Not supported - throws InvalidParameterException;
	 */
	@Override
	@Deprecated
	protected void engineSetParameter(String param, Object value) {
		throw new InvalidParameterException(UNSUPPORTED_MESSAGE);
	}
	
	
	/**
	 * Sets parameters.
	 * @param paramSpec - may be one of the following:
	 * 		ClearSignatureParams, in which case it releases the resources of this object,
	 *      PKCS11SessionParameterSpec, in which case it re-initiates the signature with a new session,
	 *      PKCS11CloseSessionParameterSpec, in which case it closes the session of a PKCS11 module,
	 *      other, in which it calls applyParameterSpec for subclass handling.
	 */
	@Override
	protected void engineSetParameter(AlgorithmParameterSpec paramSpec) 
                   throws InvalidAlgorithmParameterException {
		if (paramSpec instanceof ClearSignatureParams) {
			releaseResources();
		} else if (paramSpec instanceof PKCS11SessionParameterSpec) {
			// Replaces both the module and the native signature, so any earlier key initialisation
			// is lost and init must be called again.
			this.module = PKCS11Keys.openModule(provider, (PKCS11SessionParameterSpec) paramSpec);
			this.nativeSignature = module.newSignature(algorithmName);
		} else if (paramSpec instanceof PKCS11CloseSessionParameterSpec) {
			CryptoModule x = module;
			// The PKCS11 check looks through an observing wrapper, and the session is closed
			// through the unwrapped module.
			if (module instanceof ObservedCryptoModule) {
				x = ((ObservedCryptoModule)module).getDelegate();
			}
			if (x instanceof PKCS11Module) {
				((PKCS11Module)x).closeSession();
			}
		} else applyParameterSpec(paramSpec);
	}
	

	/**
	 * Returns a signature on all the input queued.
	 * @return the signature bytes.
	 * @throws SignatureException - on an internal error.
	 */
	@Override
	public byte[] engineSign() throws SignatureException {
		try {
			return nativeSignature.sign();
		} catch (com.rsa.crypto.SignatureException e) {
			throw new SignatureException(e.getMessage());
		}
	}

	/**
	 * Updates the data to be signed with an additional byte.
	 **/
	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		// A single byte goes through the array path, so the native engine sees only one kind of
		// update.
		engineUpdate(new byte[] { b }, 0, 1);
	}
	
	/**
	 * Updates the data to be signed with len bytes queued in the array b, starting from offset.
	 **/
	@Override
	public void engineUpdate(byte[] b, int offset, int len) throws SignatureException {
		try {
			nativeSignature.update(b, offset, len);
		} catch (com.rsa.crypto.SignatureException e) {
			throw new SignatureException(e.getMessage());
		}
	}


	/**
	 * Verifies the signature.
	 * @param sigBytes - the signature bytes.
	 * @return true if and only if the signature is valid for the message.
	 * @throws SignatureException - on an internal error.
	 */
	@Override
	public boolean engineVerify(byte[] sigBytes) throws SignatureException {
		try {
			// A malformed signature raises the library exception, which becomes
			// java.security.SignatureException; verifyCompat relies on calling this method
			// directly.
			return nativeSignature.verify(sigBytes);
		} catch (com.rsa.crypto.SignatureException e) {
			throw new SignatureException(e.getMessage());
		}
	}

	
	
}
