package com.rsa.securidlib.crypto;

/**
 * Expanded key of a 128-bit AES key for one direction, in the layout that
 * SeededCipher and CtfToken walk through: the key added before the first
 * round, the nine middle round keys as big-endian words (four per round, in
 * round order), and the key added after the last round. For decryption the
 * S-box is the inverse one and the middle round keys have the inverse column
 * mixing applied, so decryption runs the same round structure backwards.
 */
public final class CbcCipher {

	static final byte[] forwardBox = new byte[256];
	static final byte[] inverseBox = new byte[256];

	static {
		// S-box: multiplicative inverse in GF(2^8) followed by the affine map
		int p = 1, q = 1;
		do {
			// p steps through all 255 nonzero field elements by multiplying by 3. q tracks its
			// inverse by dividing by 3, so x is the S-box value for p.
			p = p ^ (p << 1) ^ ((p & 0x80) != 0 ? 0x1b : 0);
			p &= 0xff;
			q ^= q << 1;
			q ^= q << 2;
			q ^= q << 4;
			q &= 0xff;
			if ((q & 0x80) != 0)
				q ^= 0x09;
			int x = q ^ rotl8(q, 1) ^ rotl8(q, 2) ^ rotl8(q, 3) ^ rotl8(q, 4) ^ 0x63;
			forwardBox[p] = (byte) x;
			inverseBox[x & 0xff] = (byte) p;
		} while (p != 1);
		// Zero has no inverse and the loop never reaches it, so its entries are set here.
		forwardBox[0] = 0x63;
		inverseBox[0x63] = 0;
	}

	public byte[] sBox;
	public byte[] initialKey = new byte[16];
	public int[] roundKeys = new int[36];
	public byte[] finalKey = new byte[16];

	/**
	 * Expands the 16 key bytes at key[off].
	 */
	public CbcCipher(byte[] key, int off, boolean encrypt) {
		int[] w = new int[44];
		for (int i = 0; i < 4; i++) {
			w[i] = ((key[off + 4 * i] & 0xff) << 24) | ((key[off + 4 * i + 1] & 0xff) << 16)
					| ((key[off + 4 * i + 2] & 0xff) << 8) | (key[off + 4 * i + 3] & 0xff);
		}
		int rcon = 1;
		for (int i = 4; i < 44; i++) {
			int t = w[i - 1];
			if (i % 4 == 0) {
				// On every fourth word the schedule rotates, substitutes and adds the round
				// constant. rcon runs 1, 2, 4 up to 0x80, then 0x1b and 0x36.
				t = (t << 8) | (t >>> 24);
				t = ((forwardBox[(t >>> 24) & 0xff] & 0xff) << 24) | ((forwardBox[(t >>> 16) & 0xff] & 0xff) << 16)
						| ((forwardBox[(t >>> 8) & 0xff] & 0xff) << 8) | (forwardBox[t & 0xff] & 0xff);
				t ^= rcon << 24;
				rcon = xtime(rcon);
			}
			w[i] = w[i - 4] ^ t;
		}
		if (encrypt) {
			sBox = forwardBox;
			toBytes(w, 0, initialKey);
			toBytes(w, 40, finalKey);
			System.arraycopy(w, 4, roundKeys, 0, 36);
		} else {
			sBox = inverseBox;
			toBytes(w, 40, initialKey);
			toBytes(w, 0, finalKey);
			// Decryption round keys get inverse column mixing so that a round can mix first and
			// add its key afterwards.
			for (int i = 0; i < 36; i++) {
				roundKeys[i] = invMixWord(w[i + 4]);
			}
		}
		// The schedule words are zeroed, so the expanded key remains only in the fields.
		for (int i = 0; i < 44; i++) {
			w[i] = 0;
		}
	}

	private static int rotl8(int x, int s) {
		return ((x << s) | (x >>> (8 - s))) & 0xff;
	}

	static int xtime(int x) {
		x <<= 1;
		if (x >= 256) {
			// Reduction by the field polynomial. For example, 0x80 doubles to 0x100, which becomes
			// 0x1b.
			x ^= 0x11b;
		}
		return x;
	}

	private static void toBytes(int[] w, int index, byte[] out) {
		for (int i = 0; i < 4; i++) {
			out[4 * i] = (byte) (w[index + i] >>> 24);
			out[4 * i + 1] = (byte) (w[index + i] >>> 16);
			out[4 * i + 2] = (byte) (w[index + i] >>> 8);
			out[4 * i + 3] = (byte) w[index + i];
		}
	}

	/**
	 * Inverse column mixing of one big-endian word.
	 */
	private static int invMixWord(int word) {
		int s0 = (word >>> 24) & 0xff, s1 = (word >>> 16) & 0xff, s2 = (word >>> 8) & 0xff, s3 = word & 0xff;
		// Adding 4·(s0^s2) and 4·(s1^s3) before the forward mixing gives the inverse mixing.
		int u0 = xtime(xtime(s0 ^ s2));
		int u1 = xtime(xtime(s1 ^ s3));
		return mixWord(s0 ^ u0, s1 ^ u1, s2 ^ u0, s3 ^ u1);
	}

	/**
	 * Column mixing of four bytes into one big-endian word.
	 */
	static int mixWord(int s0, int s1, int s2, int s3) {
		int all = s0 ^ s1 ^ s2 ^ s3;
		return ((s0 ^ all ^ xtime(s0 ^ s1)) << 24) | ((s1 ^ all ^ xtime(s1 ^ s2)) << 16)
				| ((s2 ^ all ^ xtime(s2 ^ s3)) << 8) | (s3 ^ all ^ xtime(s3 ^ s0));
	}
}
