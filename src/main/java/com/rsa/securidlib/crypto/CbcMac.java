/*
 * Computes a 16-byte MAC in two chained passes of cbcMac. The first pass runs over the zero-padded
 * input with its bit length appended, and the second runs over that same buffer with the first
 * result appended.
 */
package com.rsa.securidlib.crypto;

/**
 * CBC-MAC computation over arbitrary input
 */

public final class CbcMac {

	private SeededCipher cipher = new SeededCipher();

	/**
	 * Performs the CBC-MAC process, keying the cipher with each input block
	 * @param input input data
	 * @return resulting data after CBC-MAC
	 */
	private byte[] cbcMac(byte[] input) {
		byte[] currBlock = new byte[16]; // current values
		byte[] encrBlock = new byte[16]; // current encrypted values
		for (int i=0; i<16; i++) {
			currBlock[i] = (byte)0xFF;
		}
		// Each 16-byte block of data keys a fresh cipher rather than being encrypted itself. The
		// running state is encrypted under that block and the output is XORed back into the state.
		for (int i=0; i<input.length; i += 16) {
			cipher = new SeededCipher();
			cipher.init(input, i, true);
			cipher.process(currBlock, encrBlock);
			for (int j=0; j<16; j++) {
				currBlock[j] ^= encrBlock[j];
			}
		}
		return currBlock;
	}

	public final byte[] computeMac(byte[] input) {

		int lengthBits = input.length * 8;
		byte[] magicNumber = new byte[16];
		for (int i = 15; i >= 0; i--) {
			magicNumber[i] = 0;
		}
		// The length in bits is written big-endian at the end of the block, so a 20-byte input
		// gives 160 bits and byte 15 becomes 0xA0.
		for (int i = 15; lengthBits > 0; i--) {
			magicNumber[i] = (byte) (lengthBits & 0xFF);
			lengthBits >>= 8;
		}
		int remainder = input.length % 16;
		int division = (input.length - remainder) / 16;
		byte[] magicNumberAligned;
		if (remainder > 0) {
			if ((division % 2) == 1) {
				magicNumberAligned = new byte[(division * 16) + 16 + 16];
			} else {
				magicNumberAligned = new byte[(division * 16) + 16];
			}
		} else {
			if ((division % 2) == 1) {
				magicNumberAligned = new byte[(division * 16)];
			} else {
				magicNumberAligned = new byte[(division * 16)+16];
			}
		}
		// For a 20-byte input, the remainder is 4 and the division is 1 (odd), giving 48 bytes,
		// which this line widens to 64. The input fills bytes 0-19, zeros follow, and the length
		// block takes bytes 48-63.
		magicNumberAligned = new byte[magicNumberAligned.length + 16];
		System
				.arraycopy(input, 0, magicNumberAligned, 0,
						input.length);
		System
				.arraycopy(magicNumber, 0, magicNumberAligned,
						magicNumberAligned.length - 16, 16);
		byte[] cbc = cbcMac(magicNumberAligned);
		byte[] finalResult = new byte[magicNumberAligned.length + 16];
		System.arraycopy(magicNumberAligned, 0,
				finalResult, 0,
				magicNumberAligned.length);
		System.arraycopy(cbc, 0, finalResult, finalResult.length - 16,
				16);
		return cbcMac(finalResult);
	}
}
