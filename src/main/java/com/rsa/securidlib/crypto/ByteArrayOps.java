package com.rsa.securidlib.crypto;

import com.rsa.securidlib.errors.ImportException;

/**
 * Library for basic byte-array operations
 */

final class ByteArrayOps {

	private final static byte[] reduction = { (byte)0, (byte)0, (byte)0,
		(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0,
		(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte) 0x87 };

	/**
	 * Encrypts a 16-byte block of data
	 * @param input 16-byte input data
	 * @param key 16-byte key
	 * @return 16-byte encrypted data
	 */
	public static byte[] encryptBlock(byte[] input, byte[] key) throws ImportException {

		if (input == null || input.length != 16 || key == null
				|| key.length != 16)
			throw new ImportException("invalid data for encryption");

		return AesBlockCipher.aesEncryptBlock(input, key);
	}

	/**
	 * Shifts the input left by one bit and, if a bit was shifted out,
	 * XORs the result with the 0x87 reduction block
	 * @param input input data
	 * @return resulting data after doubling
	 */
	public static byte[] doubleBlock(byte[] input) throws ImportException {

		// Any non-empty length is accepted, but the reduction block is 16 bytes, so carrying out
		// of a block of another length throws from xorBlocks.
		if (input == null || input.length <= 0)
			throw new ImportException("invalid input param to modShift");

		byte[] doubleResult = new byte[input.length];
		int highBit = 0;
		for (int i = input.length - 1; i >= 0; i--) {

			doubleResult[i] = (byte)(input[i] << 1);

			if (1 == highBit) {
				doubleResult[i]++;
			}

			// A negative byte has its top bit set, which becomes the carry into the next byte to
			// the left.
			if (input[i] < 0) {
				highBit = 1;
			}
			else {
				highBit = 0;
			}
		}
		if (1 == highBit) {
			// Reached only when the first byte's top bit was shifted out.
			doubleResult = xorBlocks(doubleResult,reduction);
		}
		return doubleResult;
	}

	/**
	 * Exclusive-ORs two blocks together
	 * @param x first block
	 * @param y second block of the same length
	 * @return resulting XORed block
	 */
	public static byte[] xorBlocks(byte[] x, byte[] y) throws ImportException {

		// Both blocks must be non-empty and equally long; the inputs are never modified.
		if (x == null || y == null || x.length != y.length ||
				x.length == 0 ) {
			throw new ImportException("invalid parameters for Xor");
		}

		byte[] result = new byte[x.length];
		for (int i=0; i<x.length; i++) {
			result[i] = x[i];
			result[i] ^= y[i];
		}
		return result;
	}

} // end ByteArrayOps
