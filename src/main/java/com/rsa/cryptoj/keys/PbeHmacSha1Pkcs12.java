/*
 * Password-based HMAC with SHA-1, PKCS12 variant, built through PbeHmacBase.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class PbeHmacSha1Pkcs12 extends PbeHmacBase {
	public PbeHmacSha1Pkcs12(SecurityContext factory, List candidates) {
		super("PBHMAC/SHA1/PKCS12", factory, candidates);
	}
}
