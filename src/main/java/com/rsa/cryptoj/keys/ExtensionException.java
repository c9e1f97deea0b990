package com.rsa.cryptoj.keys;

/**	Signifies a problem with an X.509 certificate extension.
 */

public class ExtensionException extends RuntimeException {

	/**
	 * Unchecked, so callers are not required to declare or catch it.
	 */
	public ExtensionException (String reason) { super (reason); }
}
