/*
 * SSL MAC over SHA-1 with 40-byte pads of 0x36 (inner) and 0x5c (outer), shared by all instances.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class SslMacSha1 extends SslMac {
	static final byte[] sha1InnerPad = fillBytes((byte) 0x36, 40);
	static final byte[] sha1OuterPad = fillBytes((byte) 0x5c, 40);

	public SslMacSha1(SecurityContext factory, List candidates) {
		super("SHA1", sha1InnerPad, sha1OuterPad, factory, candidates);
	}
}
