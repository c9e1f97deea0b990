/*
 * HMAC over SHA-512/224, always selected through ModuleSelector from the candidates.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class HmacSha512224 extends IncrementalCipher {
	public HmacSha512224(SecurityContext factory, List candidates) {
		super("HMAC/SHA512-224", factory, candidates, null);
	}
}
