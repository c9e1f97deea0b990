package com.rsa.securidlib.crypto;

import com.rsa.securidlib.errors.ConfigException;
import com.rsa.securidlib.errors.ImportException;
import com.rsa.securidlib.errors.ParseException2;
import com.rsa.securidlib.errors.ValidationException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Vector;

/**
 * Builds the 16-byte blocks that an algorithm 4 token MACs with a time key
 * (AES-CMAC over the blocks): the serial number and PIN blocks, the time
 * block of a token code, and the blocks of a transaction signature.
 */
public final class BlockBuilder {

	private String serial;
	private byte[] pin;

	/**
	 * @param serial token serial number
	 * @param pin PIN bytes, may be empty
	 */
	public BlockBuilder(String serial, byte[] pin) {
		this.serial = serial;
		this.pin = pin;
	}

	/**
	 * @param serial token serial number
	 * @param operation PIN text of the signing user, or null
	 */
	public BlockBuilder(String serial, String operation) {
		this.serial = serial;
		// A null PIN text becomes an empty PIN, so the serial block holds a length of 0 and no PIN
		// blocks follow.
		this.pin = operation != null ? operation.getBytes(StandardCharsets.UTF_8) : new byte[0];
	}

	/**
	 * The serial number block (ASCII serial, zero-padded to 12 bytes, then the
	 * PIN length in the last two bytes), followed by the PIN in zero-padded
	 * 16-byte blocks.
	 */
	public final Vector buildPinBlocks() throws UnsupportedEncodingException {
		Vector blocks = new Vector();
		byte[] head = new byte[16];
		byte[] serialBytes = serial.getBytes("US-ASCII");
		// Serials longer than 12 ASCII bytes are cut to 12. Bytes 12 and 13 always stay zero.
		System.arraycopy(serialBytes, 0, head, 0, Math.min(12, serialBytes.length));
		// The PIN length is big-endian in bytes 14 and 15. For example, a 20-byte PIN gives 0x00
		// 0x14.
		head[14] = (byte) (pin.length >> 8);
		head[15] = (byte) pin.length;
		blocks.add(head);
		for (int i = 0; i < pin.length; i += 16) {
			byte[] block = new byte[16];
			// The last PIN block is zero-padded. A 20-byte PIN gives one full block, then 4 bytes
			// and 12 zeros.
			System.arraycopy(pin, i, block, 0, Math.min(16, pin.length - i));
			blocks.add(block);
		}
		return blocks;
	}

	/**
	 * The time (UTC, BCD yyyy MM dd HH mm ss) followed by the code byte and
	 * 0xBB filler.
	 */
	public final byte[] buildTimeBlock(Date ts, int code) {
		DateTime time = new DateTime();
		time.setTimeMillis(ts.getTime());
		time.recalculate();
		byte[] block = new byte[16];
		System.arraycopy(time.toBcd(7), 0, block, 0, 7);
		block[7] = (byte) code;
		HexUtil.fillNibbles(block, 8, 0xBB, 8);
		return block;
	}

	/**
	 * AES-CMAC of the concatenated 16-byte blocks under the key.
	 */
	public final byte[] signBlocks(Vector blocks, byte[] key)
			throws ImportException, ValidationException, ConfigException, ParseException2 {
		if (blocks == null || blocks.size() == 0 || key == null) {
			throw new ImportException("no blocks to sign");
		}
		// This is the CMAC subkey: a zero block encrypted under the key, then doubled. Every block
		// here is a full 16 bytes, so only this first subkey is needed.
		byte[] subKey = ByteArrayOps.doubleBlock(ByteArrayOps.encryptBlock(new byte[16], key));
		byte[] chain = new byte[16];
		for (int i = 0; i < blocks.size(); i++) {
			byte[] input = ByteArrayOps.xorBlocks(chain, (byte[]) blocks.elementAt(i));
			// Only the last block is mixed with the subkey. Applying it to any other block gives a
			// MAC that no other CMAC of these blocks matches.
			if (i == blocks.size() - 1) {
				input = ByteArrayOps.xorBlocks(input, subKey);
			}
			chain = ByteArrayOps.encryptBlock(input, key);
		}
		SeededCipher.clear(subKey);
		return chain;
	}

	/**
	 * Signs transaction data: the serial and PIN blocks, a header block (time
	 * of signing, the PIN-digits/counter word, seed time and interval code),
	 * then the data in 16-byte blocks, the last one padded with the number of
	 * padding bytes (a full block of 16 when the data fills its last block).
	 * Returns the 16-byte CMAC under the signing key.
	 */
	public final byte[] signTransaction(byte[] key, Date ts, int pinDigits, int seedTime, int intervalCode, byte[] data)
			throws ImportException, ValidationException, ConfigException, ParseException2 {
		Vector blocks;
		try {
			// The serial and PIN blocks come first, so the signature also covers the PIN.
			blocks = buildPinBlocks();
		} catch (UnsupportedEncodingException e) {
			throw new ImportException("serial number is not ASCII");
		}
		byte[] header = buildTimeBlock(ts, intervalCode);
		// These writes replace the 0xBB filler in bytes 8 to 15. Only the BCD time and the
		// interval code at byte 7 remain from the time block.
		header[8] = (byte) (pinDigits >> 24);
		header[9] = (byte) (pinDigits >> 16);
		header[10] = (byte) (pinDigits >> 8);
		header[11] = (byte) pinDigits;
		header[12] = (byte) (seedTime >> 24);
		header[13] = (byte) (seedTime >> 16);
		header[14] = (byte) (seedTime >> 8);
		header[15] = (byte) seedTime;
		blocks.add(header);
		// 5 data bytes give pad 11, 16 bytes give a whole extra block of 16s, and empty data gives
		// one block of 16s. There is always at least one data block.
		int pad = 16 - data.length % 16;
		byte[] padded = new byte[data.length + pad];
		System.arraycopy(data, 0, padded, 0, data.length);
		for (int i = data.length; i < padded.length; i++) {
			padded[i] = (byte) pad;
		}
		for (int i = 0; i < padded.length; i += 16) {
			byte[] block = new byte[16];
			System.arraycopy(padded, i, block, 0, 16);
			blocks.add(block);
		}
		try {
			return signBlocks(blocks, key);
		} finally {
			TokenSigner.clearBufferList(blocks);
			SeededCipher.clear(padded);
		}
	}
}
