package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * Cipher for RC4 with a 128-bit key, processed using PKCS12-style password-based
 * encryption.
 * <p/>
 * <pre>
 * <bold>Algorithm Name:</bold>   PBE/PKCS12/SHA1/RC4/128
 * </pre>
 *
 */
public class PbeRc4Cipher128 extends PbeCipher2
{

	/**
	 * Stream cipher setup: only the algorithm name is passed to the base.
	 */
	public PbeRc4Cipher128(SecurityContext context, List modules) {
		// This algorithm does not take an IV, nor require padding
		super("PBE/PKCS12/SHA1/RC4/128", context, modules);
	}

}
