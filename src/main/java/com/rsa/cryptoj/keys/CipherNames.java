/*
 * Derives the mode, padding, algorithm and key size from cipher names. For example,
 * PbeParams.DEFAULT_CIPHER, "DES_EDE/CBC/PKCS5PADDING", maps to CBC, PKCS5Padding, DESede and 192.
 */
package com.rsa.cryptoj.keys;

final class CipherNames {
	/**
	 * The substring tests run in the order CBC, CFB, CTR, OFB, so the first match wins. A name
	 * containing none of them falls back to ECB.
	 */
	public static String getMode(final String cipherName) {
		if (cipherName.contains("CBC")) {
			return "CBC";
		}
		if (cipherName.contains("CFB")) {
			return "CFB";
		}
		if (cipherName.contains("CTR")) {
			return "CTR";
		}
		if (cipherName.contains("OFB")) {
			return "OFB";
		}
		return "ECB";
	}

	/**
	 * The match is case-sensitive on the upper-case form. Any other name yields an empty padding
	 * string.
	 */
	public static String getPadding(final String cipherName) {
		if (cipherName.contains("PKCS5PADDING")) {
			return "PKCS5Padding";
		}
		return "";
	}

	public static String getAlgorithm(final String cipherName) {
		if (cipherName.startsWith("DES_EDE")) {
			return "DESede";
		}
		if (cipherName.startsWith("RC2")) {
			return "RC2";
		}
		if (cipherName.startsWith("AES")) {
			return "AES";
		}
		return "";
	}

	/**
	 * AES sizes come from the end of the name: "AES256" gives 256, "AES192" gives 192, and any
	 * other AES name gives 128. Every name that starts with neither DES_EDE nor AES, RC2 included,
	 * gets 1024.
	 */
	public static int getKeySize(final String cipherName) {
		if (cipherName.startsWith("DES_EDE")) {
			return 192;
		}
		if (cipherName.startsWith("AES")) {
			if (cipherName.endsWith("256")) {
				return 256;
			}
			if (cipherName.endsWith("192")) {
				return 192;
			}
			return 128;
		}
		else {
			return 1024;
		}
	}

	private static final String MODE_CBC = "CBC";
	private static final String MODE_CFB = "CFB";
	private static final String MODE_CTR = "CTR";
	private static final String MODE_OFB = "OFB";
	private static final String MODE_ECB = "ECB";
	private static final String ALG_DESEDE = "DESede";
	private static final String ALG_RC2 = "RC2";
	private static final String ALG_AES = "AES";
}
