/*
 * Converts between hex text and byte arrays, and reads or writes single nibbles, where nibble 2n
 * is the high half of byte n and 2n+1 is its low half. hexToBytesPadded parses two characters at a
 * time through a table built once at class load. It places the bytes at the front or back of a
 * fixed-size array that is first filled with a padding digit.
 */
package com.rsa.securidlib.crypto;

import java.util.Arrays;
import java.util.Hashtable;

public final class HexUtil {

	private final static char[] hexChars = {
			'0',
			'1',
			'2',
			'3',
			'4',
			'5',
			'6',
			'7',
			'8',
			'9',
			'A',
			'B',
			'C',
			'D',
			'E',
			'F' };
	private final static byte[] hexBytes = {
			(byte) '0',
			(byte) '1',
			(byte) '2',
			(byte) '3',
			(byte) '4',
			(byte) '5',
			(byte) '6',
			(byte) '7',
			(byte) '8',
			(byte) '9',
			(byte) 'A',
			(byte) 'B',
			(byte) 'C',
			(byte) 'D',
			(byte) 'E',
			(byte) 'F' };
	private final static String[] hexStrings = {
			"0",
			"1",
			"2",
			"3",
			"4",
			"5",
			"6",
			"7",
			"8",
			"9",
			"A",
			"B",
			"C",
			"D",
			"E",
			"F" };

	/**
	 * Maps each lowercase two-character pair from "00" to "ff" to its byte value, which is why the
	 * parser lowercases its input first.
	 */
	private static Hashtable hexLookup = new Hashtable();

	static {
		for (int i = 0; i < 256; i++) {
			Byte key = new Byte((byte) i);
			String value = Integer.toHexString(i);
			if (i < 16) {
				value = "0" + value;
			}
			hexLookup.put(value.toLowerCase(), key);
		}
	}

	private final static char[] hexDigits = {
			'0',
			'1',
			'2',
			'3',
			'4',
			'5',
			'6',
			'7',
			'8',
			'9',
			'A',
			'B',
			'C',
			'D',
			'E',
			'F' };

	public final static void setNibble(byte[] b, int index, int nibble) {

		byte bz = b[index / 2];

		if ((index & 1) == 1) {
			bz = (byte) ((bz & 0xF0) | (nibble & 0x0F));
		}
		else {
			bz = (byte) ((bz & 0x0F) | (nibble & 0x0F) << 4);
		}

		b[index / 2] = (byte) (bz & 0xFF);
	}

	public final static int getNibble(byte[] b, int index) {

		// The even case shifts with >>> and then masks, which drops the sign-extended bits of a
		// negative byte.
		int z = (int) b[index / 2];

		if ((index & 1) == 1)
			z &= 0xFF; // odd
		else
			z = ((z) >>> 4);

		z &= 0x0F;

		return z;
	}

	public final static String toHexString(byte[] b, int offset, int l) {

		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < l; i++) {
			int buNibble = getNibble(b, (offset + i));
			ret.append(hexDigits[buNibble]);
		}

		return ret.toString();
	}

	public final static void fillNibbles(byte[] b, int offset, int value, int l) {

		// Writes l whole bytes starting at byte offset, each set to the low eight bits of value.
		for (int i = offset; i < offset + l; i++)
			b[i] = (byte) (value & 0xFF);
	}

	public static byte[] hexToBytes(String hex, int size, int dir) {
		return hexToBytesPadded(hex, size, dir, 0);
	}

	public static byte[] hexToBytesPadded(String hex, int size, int dir, int padding) {

		// size must be at least 2, and dir must be 0 (align at the front) or 1 (align at the
		// back); anything else throws.
		if (hex == null || hex.length() == 0 || size <= 1 || padding < 0
				|| (dir != 0 && dir != 1)) {
			throw new RuntimeException("invalid input data");
		}
		
		int endIndex = size-1;
		int hexLen = hex.length();

		// fill output array with padding value
		byte[] bytes = new byte[size];
		int padNibble = padding % 16;
		byte pad = (byte)padNibble;
		byte padByte = (byte) (pad | (pad<<4));
		Arrays.fill(bytes, padByte);

		// if odd number of hex characters, add the padding digit
		// after the input (dir 0) or before it (dir 1)
		if (hexLen % 2 != 0) {
			StringBuilder sb = new StringBuilder();
			// An odd digit count gets the padding digit appended for dir 0 or prepended for dir 1,
			// so "ABC" becomes "ABC0" or "0ABC".
			if (dir == 0) {
				sb.append(hex);
				sb.append(hexStrings[padNibble]);
			}
			else {
				sb.append(hexStrings[padNibble]);
				sb.append(hex); 
			}
			
			hex = sb.toString();
			hexLen = hex.length();
		}

		// now continue to extract byte by byte
		int first = 0; // first output index
		int start = 0;
		int end = start + 2;
		int lastpair = hexLen - 2; //save for later

		// When the array is wider than the data, dir 1 moves the first write index so the bytes
		// end at the last index. When it is narrower, dir 0 keeps the first size pairs and dir 1
		// the last, so "AABBCC" with size 2 and dir 1 gives BB CC.
		if(size > hexLen/2 ) {
			if(dir == 0){
				start = 0;
				end = 2;
				endIndex = hexLen/2 - 1;
			}
			else { //dir = 1
				first = size - (hexLen / 2); //inclusive
			}
		}
		else if(size < hexLen/2 ) {
			if(dir == 0) {
				start = 0;
				end = 2;
				lastpair = size * 2 - 2;
			}		
			else { //dir = 1
				start = (hexLen - (size * 2)); //inclusive
				end = start + 2;
			}
		}

		// lowercase the incoming hex string so we don't have to
		// worry later about upper case .
		hex = hex.toLowerCase();

		// Tracing "0ABC" with size 4 and dir 1: first is 2, so 0x0A then 0xBC are written, and the
		// loop stops once end passes lastpair. Bytes 0-1 keep the padding, and any pair that is
		// not valid hex becomes 0.
		for (int i = first; i <= endIndex; i += 1) {
			String pair = hex.substring(start, end);
			Byte tmp = (Byte) hexLookup.get(pair);
			bytes[i] = (tmp != null ? tmp.byteValue() : 0);
			
			if(end > lastpair)
				break;
			else {
				start += 2;
				end += 2;
			}
		}

		return bytes;
	}
}
