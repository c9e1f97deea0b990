/*
 * SHA-224 digest engine, always selected through ModuleSelector from the candidates.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class Sha224Digest extends DigestEngine {
	public Sha224Digest(SecurityContext factory, List candidates) {
		super("SHA224", factory, candidates, null);
	}
}
