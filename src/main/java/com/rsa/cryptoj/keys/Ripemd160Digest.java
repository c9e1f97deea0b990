/*
 * RIPEMD-160 digest engine, always selected through ModuleSelector from the candidates.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class Ripemd160Digest extends DigestEngine {

	public Ripemd160Digest(SecurityContext factory, List candidates) {
		super("RIPEMD160", factory, candidates, null);
	}
}
