/*
 * HMAC over SHA-256, always selected through ModuleSelector from the candidates.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class HmacSha256 extends IncrementalCipher {
	public HmacSha256(SecurityContext factory, List candidates) {
		super("HMAC/SHA256", factory, candidates, null);
	}
}
