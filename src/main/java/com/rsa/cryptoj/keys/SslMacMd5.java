/*
 * SSL MAC over MD5 with 48-byte pads of 0x36 (inner) and 0x5c (outer), shared by all instances.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class SslMacMd5 extends SslMac {
	static final byte[] md5InnerPad = fillBytes((byte) 0x36, 48);
	static final byte[] md5OuterPad = fillBytes((byte) 0x5c, 48);

	public SslMacMd5(SecurityContext factory, List candidates) {
		super("MD5", md5InnerPad, md5OuterPad, factory, candidates);
	}
}
