/*
 * HMAC over SHA3-384, always selected through ModuleSelector from the candidates.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class HmacSha3384 extends IncrementalCipher {
	public HmacSha3384(SecurityContext factory, List candidates) {
		super("HMAC/SHA3-384", factory, candidates, null);
	}
}
