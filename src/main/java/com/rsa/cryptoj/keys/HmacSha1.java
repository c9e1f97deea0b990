/*
 * HMAC over SHA-1, built by the given module or else through ModuleSelector.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

public class HmacSha1 extends IncrementalCipher {
	public HmacSha1(SecurityContext factory, List candidates, CryptoModule module) {
		super("HMAC/SHA1", factory, candidates, module);
	}
}
