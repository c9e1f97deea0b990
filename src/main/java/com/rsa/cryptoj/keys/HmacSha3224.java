/*
 * HMAC over SHA3-224, always selected through ModuleSelector from the candidates.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class HmacSha3224 extends IncrementalCipher {
	public HmacSha3224(SecurityContext factory, List candidates) {
		super("HMAC/SHA3-224", factory, candidates, null);
	}
}
