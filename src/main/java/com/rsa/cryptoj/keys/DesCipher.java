package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * JCE DES, DESX or DESede cipher in ECB, CBC, CFB, OFB or CTR mode, done by the module's cipher of
 * that name.
 */
public final class DesCipher extends IvBlockCipher
{

	public DesCipher(String algorithm, SecurityContext context, List providers) {
		// 8 is the block size in bytes for DES, DESX and DESede alike.
		super(algorithm, 8, context, providers);
	}
}
