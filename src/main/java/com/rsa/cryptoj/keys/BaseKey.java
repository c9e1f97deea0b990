package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.security.PublicKey;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * A base class for public key objects wrapping a
 * {@link com.rsa.crypto.PublicKey}.
 */
public abstract class BaseKey implements Clearable, Cloneable, PublicKey {
	/**
	 * The wrapped public key.
	 */
	protected com.rsa.crypto.PublicKey key;

	/**
	 * Keeps a reference to the module used to create this object in
	 * order to use the same module to generate more objects needed.
	 */
	private CryptoModule module;

	/**
	 * A string containing the algorithm name.
	 */
	private String algorithmName;

	/**
	 * Constructs this object with the given public key and module.
	 */
	public BaseKey(com.rsa.crypto.PublicKey keyAlg, CryptoModule module) {
		this.key = keyAlg;
		this.module = module;
	}

	/**
	 * Constructs this object with the given public key, algorithm name
	 * and module.
	 */
	public BaseKey(com.rsa.crypto.PublicKey keyAlg, String algName, CryptoModule module) {
		key = keyAlg;
		algorithmName = algName;
		this.module = module;
	}

	/**
	 * Clears sensitive data from the underlying key object.
	 */
	@Override
	public void clear() {
		// The wrapper stays in place after this call, but the wrapped key no longer holds its
		// sensitive data.
		key.clearSensitiveData();
	}

	public com.rsa.crypto.PublicKey getKey() {
		return key;
	}

	public CryptoModule getModule() {
		return module;
	}

	/**
	 * Creates copy of this object and the internal public key
	 * {@code key} field.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		BaseKey pub = (BaseKey) super.clone();
		// The wrapped key is cloned, so clearing the copy leaves the original intact; the module
		// is shared by reference.
		pub.key = (com.rsa.crypto.PublicKey) key.clone();
		pub.module = module;
		return pub;
	}

	/**
	 * Compares this object with another object for equality.  Another
	 * object is accepted only if it is an instance of
	 * {@link java.security.PublicKey} and is equal to this by
	 * comparing the encoding.
	 */
	@Override
	public final boolean equals(Object another) {
		if (another == null) {
			return false;
		}
		if (!(another instanceof java.security.PublicKey)) {
			return false;
		}
		// Identity is checked only after the type test, so a key equals itself through the same
		// path that other keys take.
		if (this == another) {
			return true;
		}
		PublicKey other = (PublicKey) another;
		// Two keys are equal when their encodings match byte for byte, whatever their classes,
		// which lets this key equal a key from another provider.
		byte[] encoding = getEncoded();
		byte[] otherEncoding = other.getEncoded();

		return Arrays.equals(encoding, otherEncoding);
	}

	@Override
	public String getAlgorithm() {
		// An algorithm name given at construction takes precedence over the name reported by the
		// wrapped key.
		return (algorithmName == null ? key.getAlg() : algorithmName);
	}

	/**
	 * @return a byte array containing the encoded form of this key
	 * using the ASN.1 type DER(Distinguished Encoding Rules).
	 */
	@Override
	public abstract byte[] getEncoded();

	/**
	 * @return "X.509", identifying the DER encoding for
	 * the public keys.
	 */
	@Override
	public String getFormat() {
		return "X.509"; //$NON-NLS-1$
	}

	/**
	 * Returns the hashCode which a 32-bit integer computed over the
	 * encoded form of this key.
	 */
	@Override
	public int hashCode() {
		// The hash code is the CRC32 of the encoding, so keys that compare equal through their
		// encodings also share a hash code.
		final CRC32 h = new CRC32();
		h.update(getEncoded());
		return (int) h.getValue();
	}
}
