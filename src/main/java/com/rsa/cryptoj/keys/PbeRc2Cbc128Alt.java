package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * <pre>
 * <dl>
 *
 *  <dt><b>Algorithm Name:</b></dt>
 *    <dd>PBE/PKCS12/SHA1/RC2/CBC/128 </dd>
 *
 * </dl>
 * </pre>
 *
 */

public class PbeRc2Cbc128Alt extends PbeCipher {

	/**
	 * Uses the same algorithm name as PbeRc2Cbc128 but derives from PbeCipher.
	 */
	public PbeRc2Cbc128Alt(SecurityContext context, List modules) {
		// Block cipher
		super("PBE/PKCS12/SHA1/RC2/CBC/128", context, modules);
	}

	/**
	 * RC2 operates on 8-byte blocks.
	 */
	@Override
	protected int getBlockSize() {
		return 8;
	}
}
