/*
 * Password-based HMAC with SHA-512, PKCS12 variant, built through PbeHmacBase.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class PbeHmacSha512Pkcs12 extends PbeHmacBase {
	public PbeHmacSha512Pkcs12(SecurityContext factory, List candidates) {
		super("PBHMAC/SHA512/PKCS12", factory, candidates);
	}
}
