/*
 * HMAC over SHA-224, always selected through ModuleSelector from the candidates.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class HmacSha224 extends IncrementalCipher {
	public HmacSha224(SecurityContext factory, List candidates) {
		super("HMAC/SHA224", factory, candidates, null);
	}
}
