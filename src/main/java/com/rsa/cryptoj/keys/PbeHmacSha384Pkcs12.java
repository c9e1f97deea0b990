/*
 * Password-based HMAC with SHA-384, PKCS12 variant, built through PbeHmacBase.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class PbeHmacSha384Pkcs12 extends PbeHmacBase {
	public PbeHmacSha384Pkcs12(SecurityContext factory, List candidates) {
		super("PBHMAC/SHA384/PKCS12", factory, candidates);
	}
}
