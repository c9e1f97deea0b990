/*
 * SHA-1 digest engine, created by the given module or else through ModuleSelector.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

public class Sha1Digest extends DigestEngine {
	public Sha1Digest(SecurityContext factory, List candidates, CryptoModule module) {
		super("SHA1", factory, candidates, module);
	}
}
