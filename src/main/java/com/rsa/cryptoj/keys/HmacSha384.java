/*
 * HMAC over SHA-384, always selected through ModuleSelector from the candidates.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class HmacSha384 extends IncrementalCipher {
	public HmacSha384(SecurityContext factory, List candidates) {
		super("HMAC/SHA384", factory, candidates, null);
	}
}
