/*
 * Password-based HMAC with SHA-224, PKCS12 variant, built through PbeHmacBase.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class PbeHmacSha224Pkcs12 extends PbeHmacBase {
	public PbeHmacSha224Pkcs12(SecurityContext factory, List candidates) {
		super("PBHMAC/SHA224/PKCS12", factory, candidates);
	}
}
