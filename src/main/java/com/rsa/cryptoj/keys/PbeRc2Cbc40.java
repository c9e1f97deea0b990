package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * <pre>
 * <dl>
 *
 *  <dt><b>Algorithm Name:</b></dt>
 *    <dd>PBE/PKCS12/SHA1/RC2/CBC/40 </dd>
 *
 * </dl>
 * </pre>
 *
 */

public class PbeRc2Cbc40 extends PbeFixedCipher
{

	/* Constants */
	private static final int EFFECTIVE_KEY_BITS = 40;

	/**
	 * The name string selects the PKCS12 SHA1 RC2 CBC 40-bit variant.
	 */
	public PbeRc2Cbc40(SecurityContext context, List modules) {
		super("PBE/PKCS12/SHA1/RC2/CBC/40", context, modules);
	}

	@Override
	protected int getBlockSize() {
		return 8;
	}

}
