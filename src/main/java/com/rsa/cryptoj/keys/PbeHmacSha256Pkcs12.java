/*
 * Password-based HMAC with SHA-256, PKCS12 variant, built through PbeHmacBase.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class PbeHmacSha256Pkcs12 extends PbeHmacBase {
	public PbeHmacSha256Pkcs12(SecurityContext factory, List candidates) {
		super("PBHMAC/SHA256/PKCS12", factory, candidates);
	}
}
