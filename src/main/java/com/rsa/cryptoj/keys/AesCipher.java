package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * JCE AES cipher in ECB, CBC, CFB, OFB or CTR mode, done by the module's AES cipher.
 */
public final class AesCipher extends IvBlockCipher
{

	public AesCipher(SecurityContext context, List providers) {
		super("AES", 16, context, providers);
	}
}
