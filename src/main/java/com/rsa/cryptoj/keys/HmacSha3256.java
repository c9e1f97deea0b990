/*
 * HMAC over SHA3-256, always selected through ModuleSelector from the candidates.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class HmacSha3256 extends IncrementalCipher {
	public HmacSha3256(SecurityContext factory, List candidates) {
		super("HMAC/SHA3-256", factory, candidates, null);
	}
}
