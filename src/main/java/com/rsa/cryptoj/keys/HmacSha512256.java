/*
 * HMAC over SHA-512/256, always selected through ModuleSelector from the candidates.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class HmacSha512256 extends IncrementalCipher {
	public HmacSha512256(SecurityContext factory, List candidates) {
		super("HMAC/SHA512-256", factory, candidates, null);
	}
}
