package com.rsa.securidlib.crypto;

import com.rsa.securidlib.errors.ConfigException;
import com.rsa.securidlib.errors.ImportException;
import com.rsa.securidlib.errors.ParseException2;
import com.rsa.securidlib.errors.ValidationException;

import java.util.Date;

/**
 * Derives the time keys of an algorithm 4 token from its seed. Like the
 * yearly, monthly, daily and hourly keys of TokenGenerator2, each key of the
 * tree encrypts the next time step with AES: year, month, day, hour and
 * minute of the given time (UTC) in BCD, padded with 0xAA, followed by the
 * serial number digits and the tree type and branch. The minute key is
 * returned.
 */
public final class TokenGenerator {

	private byte[] seed;
	private byte[] serialBytes;
	private TreeType type;

	public TokenGenerator(byte[] seed, String serial, TreeType type) {
		this.seed = seed;
		this.serialBytes = HexUtil.hexToBytes(serial, 4, 1);
		this.type = type;
	}

	public final byte[] generate(Date ts, TreeVersion level)
			throws ImportException, ValidationException, ConfigException, ParseException2 {
		DateTime time = new DateTime();
		time.setTimeMillis(ts.getTime());
		time.recalculate();
		byte[] bcd = time.toBcd(6);
		byte[] key = new byte[16];
		System.arraycopy(seed, 0, key, 0, 16);
		// year (2 bytes), month, day, hour, minute
		for (int depth = 2; depth <= 6; depth++) {
			byte[] block = new byte[16];
			System.arraycopy(bcd, 0, block, 0, depth);
			// Unused date bytes get 0xAA. For example, depth 3 keeps year and month and fills
			// bytes 3 to 7.
			HexUtil.fillNibbles(block, depth, 0xAA, 8 - depth);
			System.arraycopy(serialBytes, 0, block, 8, 4);
			block[12] = (byte) type.ordinal();
			block[13] = (byte) level.ordinal();
			HexUtil.fillNibbles(block, 14, 0xBB, 2);
			byte[] next = ByteArrayOps.encryptBlock(block, key);
			// Each used key, including the seed copy, is zeroed before it is replaced.
			SeededCipher.clear(key);
			key = next;
		}
		return key;
	}
}
