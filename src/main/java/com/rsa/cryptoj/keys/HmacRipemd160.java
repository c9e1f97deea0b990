/*
 * HMAC over RIPEMD-160, always selected through ModuleSelector from the candidates.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class HmacRipemd160 extends IncrementalCipher {
	public HmacRipemd160(SecurityContext factory, List candidates) {
		super("HMAC/RIPEMD160", factory, candidates, null);
	}
}
