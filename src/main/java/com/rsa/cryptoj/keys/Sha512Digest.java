/*
 * SHA-512 digest engine on DigestEngine, created by the given module or else through
 * ModuleSelector.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

public class Sha512Digest extends DigestEngine {
	public Sha512Digest(SecurityContext factory, List candidates, CryptoModule module) {
		super("SHA512", factory, candidates, module);
	}
}
