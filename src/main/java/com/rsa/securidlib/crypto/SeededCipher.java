package com.rsa.securidlib.crypto;

/**
 * 128-bit AES block cipher in plain Java, keyed from 16 bytes of a buffer.
 * process() encrypts or decrypts one 16-byte block, as chosen by init();
 * input and output may be the same array.
 */
public final class SeededCipher {

	/**
	 * Stays null until init, so process() before init throws a NullPointerException.
	 */
	public CbcCipher cipher = null;
	public byte[] buffer = new byte[16];
	private boolean encrypt = true;

	public SeededCipher() {
	}

	/**
	 * Keys the cipher with key[off] to key[off + 15].
	 */
	public final void init(byte[] key, int off, boolean encrypt) {
		this.cipher = new CbcCipher(key, off, encrypt);
		this.encrypt = encrypt;
	}

	public final void process(byte[] in, byte[] out) {
		byte[] box = cipher.sBox;
		int[] state = new int[16];
		for (int i = 0; i < 16; i++) {
			state[i] = (in[i] ^ cipher.initialKey[i]) & 0xff;
		}
		// forward rows step +5 mod 16 through the state, inverse rows -3
		int step = encrypt ? 5 : 13;
		// Decryption walks the round keys from the last group, at index 32, down by four per
		// round.
		int keyIndex = encrypt ? 0 : 32;
		int[] columns = new int[4];
		for (int round = 1; round <= 9; round++) {
			for (int column = 0; column < 4; column++) {
				int row = column * 4;
				int s0 = box[state[row]] & 0xff;
				int s1 = box[state[(row + step) & 0xf]] & 0xff;
				int s2 = box[state[(row + 2 * step) & 0xf]] & 0xff;
				int s3 = box[state[(row + 3 * step) & 0xf]] & 0xff;
				// Decryption round keys carry inverse mixing, so the state gets the same pre-step
				// as CbcCipher.invMixWord.
				if (!encrypt) {
					int u0 = CbcCipher.xtime(CbcCipher.xtime(s0 ^ s2));
					int u1 = CbcCipher.xtime(CbcCipher.xtime(s1 ^ s3));
					s0 ^= u0;
					s1 ^= u1;
					s2 ^= u0;
					s3 ^= u1;
				}
				columns[column] = CbcCipher.mixWord(s0, s1, s2, s3) ^ cipher.roundKeys[keyIndex + column];
			}
			for (int column = 0; column < 4; column++) {
				state[4 * column] = columns[column] >>> 24;
				state[4 * column + 1] = (columns[column] >>> 16) & 0xff;
				state[4 * column + 2] = (columns[column] >>> 8) & 0xff;
				state[4 * column + 3] = columns[column] & 0xff;
			}
			keyIndex += encrypt ? 4 : -4;
		}
		for (int i = 0; i < 16; i++) {
			// The last round has no column mixing. Row shifting is folded into the index, with row
			// i & 3 moved by (step - 1) per row.
			buffer[i] = (byte) (box[state[(i + (i & 3) * (step - 1)) & 0xf]] ^ cipher.finalKey[i]);
		}
		// Writing through buffer is what lets in and out be the same array.
		System.arraycopy(buffer, 0, out, 0, 16);
	}

	/**
	 * Overwrites the buffer with zeros.
	 */
	public static void clear(byte[] data) {
		if (data != null) {
			for (int i = 0; i < data.length; i++) {
				data[i] = 0;
			}
		}
	}
}
