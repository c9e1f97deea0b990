/*
 * SHAKE128 digest engine on DigestEngine, created by the given module or else through
 * ModuleSelector.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

public class Shake128Digest extends DigestEngine {
	public Shake128Digest(SecurityContext factory, List candidates, CryptoModule module) {
		super("SHAKE128", factory, candidates, module);
	}
}
