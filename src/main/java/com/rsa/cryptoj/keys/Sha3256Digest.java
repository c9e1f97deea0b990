/*
 * SHA3-256 digest engine on DigestEngine, created by the given module or else through
 * ModuleSelector.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

public class Sha3256Digest extends DigestEngine {
	public Sha3256Digest(SecurityContext factory, List candidates, CryptoModule module) {
		super("SHA3-256", factory, candidates, module);
	}
}
