package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

/**
 * MD5 digest. The given module is used when it is non-null.
 */
public class Md5Digest extends DigestEngine {
	public Md5Digest(SecurityContext factory, List candidates, CryptoModule module) {
		super("MD5", factory, candidates, module);
	}
}
