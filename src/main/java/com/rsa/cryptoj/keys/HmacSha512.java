/*
 * HMAC over SHA-512, always selected through ModuleSelector from the candidates.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class HmacSha512 extends IncrementalCipher {
	public HmacSha512(SecurityContext factory, List candidates) {
		super("HMAC/SHA512", factory, candidates, null);
	}
}
