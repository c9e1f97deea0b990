/*
 * A read-only view of password-based encryption parameters. Its two constants are the PRF and
 * cipher names that Pbes2Params falls back to when nothing else sets them.
 */
package com.rsa.cryptoj.keys;

public abstract interface PbeParams {
	public abstract byte[] getSalt();

	public abstract int getIterationCount();

	public abstract byte[] getIv();

	public abstract String getPrfName();

	public static final String DEFAULT_PRF = "PBKDF2WithSHA1";
	public static final String DEFAULT_CIPHER = "DES_EDE/CBC/PKCS5PADDING";
}
