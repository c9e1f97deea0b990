/*
 * Password-based HMAC with SHA-1, PKIX variant, via PbeHmacBase.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class PbeHmacSha1Pkix extends PbeHmacBase {
	public PbeHmacSha1Pkix(SecurityContext factory, List candidates) {
		super("PBHMAC/SHA1/PKIX", factory, candidates);
	}
}
