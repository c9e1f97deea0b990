package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * Cipher for 3DES with a 192-bit key, processed using PKCS12-style
 * password-based encryption.
 * <p/>
 * <p><b>Algorithm Name:</b>   <pre>PBE/PKCS12/SHA1/DESede/CBC/192</pre>
 *
 */

public class PbeDesEdeCbc192 extends PbeFixedCipher
{
	/**
	 * The name string selects the PKCS12 SHA1 three-key DESede CBC variant.
	 */
	public PbeDesEdeCbc192(SecurityContext context, List modules) {
		super("PBE/PKCS12/SHA1/DESede/CBC/192", context, modules);
	}


	/**
	 * DESede works on 8-byte blocks whatever the key length.
	 */
	@Override
	protected int getBlockSize() {
		return 8;
	}

}
