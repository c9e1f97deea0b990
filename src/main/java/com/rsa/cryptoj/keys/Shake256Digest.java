/*
 * SHAKE256 digest engine on DigestEngine, created by the given module or else through
 * ModuleSelector.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

public class Shake256Digest extends DigestEngine {
	public Shake256Digest(SecurityContext factory, List candidates, CryptoModule module) {
		super("SHAKE256", factory, candidates, module);
	}
}
