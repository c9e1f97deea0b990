/*
 * HMAC over MD5, built by the given module or else through ModuleSelector.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

public class HmacMd5 extends IncrementalCipher {
	public HmacMd5(SecurityContext factory, List candidates, CryptoModule module) {
		super("HMAC/MD5", factory, candidates, module);
	}
}
