/*
 * Registers the PBE/PKCS12/SHA1/RC2/CBC/128 name with PbeFixedCipher and reports an 8-byte block
 * size.
 */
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

public class PbeRc2Cbc128 extends PbeFixedCipher
{

	/*
	 * Constants
	 */
	private static final int KEY_LENGTH_BYTES = 128 / 8;

	public PbeRc2Cbc128(SecurityContext context, List modules) {
		super("PBE/PKCS12/SHA1/RC2/CBC/128", context, modules);
	}

	@Override
	protected int getBlockSize() {
		return 8;
	}

}
