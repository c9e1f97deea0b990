/*
 * SHA-384 digest engine on DigestEngine, created by the given module or else through
 * ModuleSelector.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

public class Sha384Digest extends DigestEngine {
	public Sha384Digest(SecurityContext factory, List candidates, CryptoModule module) {
		super("SHA384", factory, candidates, module);
	}
}
