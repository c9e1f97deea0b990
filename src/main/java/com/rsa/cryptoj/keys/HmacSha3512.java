/*
 * HMAC over SHA3-512, always selected through ModuleSelector from the candidates.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class HmacSha3512 extends IncrementalCipher {
	public HmacSha3512(SecurityContext factory, List candidates) {
		super("HMAC/SHA3-512", factory, candidates, null);
	}
}
