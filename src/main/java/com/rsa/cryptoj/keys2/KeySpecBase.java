package com.rsa.cryptoj.keys2;

import java.io.Serializable;

/**
 * Base of the key specifications: names the algorithm, its parameters and the version of the spec.
 */
abstract class KeySpecBase implements CryptoObject, Serializable {

	/**
	 * Subclasses become Serializable through this base, so their fields join the serialized form.
	 */
	public abstract String getName();

	public abstract KeyParameters getParameters();

	/** Returns the spec to its initial state. */
	public abstract void reset();

	public abstract long getVersion();
}
