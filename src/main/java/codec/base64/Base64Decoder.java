package codec.base64;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Takes a base64-encoded string, and decodes it to an array of octets using
 * the standard base64 char set.
 */
public final class Base64Decoder {
	/**
	 * Creates a new decoder
	 */
	public Base64Decoder() {
		// Maps each alphabet character to its 6-bit value, for example 'A' to 0, 'a' to 26 and '/'
		// to 63. All other entries stay 0, so characters outside the alphabet decode as 0 instead
		// of failing.
		for (int i = 0; i < alphabet.length; i++) {
			decodeTable[alphabet[i]] = (byte) i;
		}
	}

	// the standard base64 char set
	protected final byte[] alphabet = {
			(byte) ('A'), (byte) ('B'), (byte) ('C'), (byte) ('D'),
			(byte) ('E'), (byte) ('F'), (byte) ('G'), (byte) ('H'),
			(byte) ('I'), (byte) ('J'), (byte) ('K'), (byte) ('L'),
			(byte) ('M'), (byte) ('N'), (byte) ('O'), (byte) ('P'),
			(byte) ('Q'), (byte) ('R'), (byte) ('S'), (byte) ('T'),
			(byte) ('U'), (byte) ('V'), (byte) ('W'), (byte) ('X'),
			(byte) ('Y'), (byte) ('Z'), (byte) ('a'), (byte) ('b'),
			(byte) ('c'), (byte) ('d'), (byte) ('e'), (byte) ('f'),
			(byte) ('g'), (byte) ('h'), (byte) ('i'), (byte) ('j'),
			(byte) ('k'), (byte) ('l'), (byte) ('m'), (byte) ('n'),
			(byte) ('o'), (byte) ('p'), (byte) ('q'), (byte) ('r'),
			(byte) ('s'), (byte) ('t'), (byte) ('u'), (byte) ('v'),
			(byte) ('w'), (byte) ('x'), (byte) ('y'), (byte) ('z'),
			(byte) ('0'), (byte) ('1'), (byte) ('2'), (byte) ('3'),
			(byte) ('4'), (byte) ('5'), (byte) ('6'), (byte) ('7'),
			(byte) ('8'), (byte) ('9'), (byte) ('+'), (byte) ('/')
		};

	// our decoding table
	protected final byte[] decodeTable = new byte[0x80];

	// padding character
	protected byte padding = (byte) '=';

	/*
	 * Decodes the last four chars, which may end in one or two padding
	 * characters, and returns the number of bytes written to os.
	 */
	private int decodeTail(OutputStream os, char a, char b, char c, char d)
			throws IOException {
		// Two data chars carry 12 bits, and the top 8 form the single output byte.
		if (c == padding) { // singlet
			os.write((int) ((decodeTable[a] << 2) | (decodeTable[b] >> 4)));
			return 1;
		}
		// Three data chars carry 18 bits, giving two output bytes.
		if (d == padding) { // doublet
			os.write((int) (
					(decodeTable[a] << 2) |
					(decodeTable[b] >> 4)
			));
			os.write((int) (
					(decodeTable[b] << 4) |
					(decodeTable[c] >> 2)
			));
			return 2;
		}
		// else, a full triplet
		os.write((int) (
					(decodeTable[a] << 2) |
					(decodeTable[b] >> 4)
			    ));
		os.write((int) (
					(decodeTable[b] << 4) |
					(decodeTable[c] >> 2)
		        ));
		os.write((int) (
					(decodeTable[c] << 6) |
					decodeTable[d]
			    ));
		return 3;
	}

	/**
	 * Eats whitespace from an indexed location in a string
	 * @param ba string to eat whitespace from
	 * @param i starting index
	 * @param data index to stop at
	 * @return index of first non-whitespace char. if a respective char doesnt exist, returns `data`
	 */
	private static int skipWhitespace(String ba, int i, int data) {
		while (i < data) {
			if (isWhitespace(ba.charAt(i))) { // whitespace, so skip
				i += 1;
			} else { // not whitespace
				break;
			}
		}
		return i;
	}

	/**
	 * Eats whitespace from an indexed location in a byte array
	 * @param ba byte array to eat whitespace from
	 * @param i starting index
	 * @param data index to stop at
	 * @return index of first non-whitespace char. if a respective char doesnt exist, returns `data`
	 */
	private static int skipWhitespace(byte[] ba, int i, int data) {
		while (i < data) {
			if (isWhitespace((char) ba[i])) { // whitespace, so skip
				i += 1;
			} else { // not whitespace
				break;
			}
		}
		return i;
	}

	/**
	 * Determines whether or not the specified character is whitespace
	 * @param c character to check
	 * @return true iff `c` is a whitespace character
	 */
	private static boolean isWhitespace(char c) {
		return c == '\n' || c == '\r' || c == '\t' || c == ' ';
	}

	/**
	 * Decodes a base64-encoded string
	 * @param src base64-encoded string
	 * @param os OutputStream to write decode data to
	 * @return the number of bytes written to os
	 * @throws IOException
	 */
	public final int decode(String src, OutputStream os) throws IOException {
		int data = src.length(); // initial length of source

		/* trim whitespace off end */
		while (data > 0 && isWhitespace(src.charAt(data - 1))) {
			data -= 1;
		}

		// The loop decodes whole quartets up to finish and leaves the last four chars to
		// decodeTail. Input shorter than four chars decodes to no bytes.
		if (data < 4) {
			return 0;
		}
		int finish = data - 4; // the last four chars are decoded separately
		int bytesWritten = 0;

		int i = skipWhitespace(src, 0, finish);
		// Whitespace is skipped between the chars of each quartet, but the last four chars are
		// taken as they stand.
		while (i < finish) {
			byte a = decodeTable[src.charAt(i  )];
			i = skipWhitespace(src, i+1, finish);
			byte b = decodeTable[src.charAt(i  )];
			i = skipWhitespace(src, i+1, finish);
			byte c = decodeTable[src.charAt(i  )];
			i = skipWhitespace(src, i+1, finish);
			byte d = decodeTable[src.charAt(i  )];

			// Packs four 6-bit values into three bytes. OutputStream.write keeps only the low 8
			// bits of each int.
			os.write((int) ((a << 2) | (b >> 4)));
			os.write((int) ((b << 4) | (c >> 2)));
			os.write((int) ((c << 6) | d));

			bytesWritten += 3;
			i = skipWhitespace(src, i+1, finish);
		}

		bytesWritten += decodeTail(os,
				src.charAt(finish),
				src.charAt(data - 3),
				src.charAt(data - 2),
				src.charAt(data - 1)
		);
		return bytesWritten;
	}
	/**
	 * Decodes a base64-encoded string
	 * @param src base64-encoded byte array
	 * @param len length of src
	 * @param os OutputStream to write decode data to
	 * @return the number of bytes written to os
	 * @throws IOException
	 */
	public final int decode(byte[] src, int len,
			OutputStream os) throws IOException {
		// Only the first len bytes of src are read.
		int data = 0 + len; // initial length of source

		/* trim whitespace off end */
		while (data > 0 && isWhitespace((char) src[data - 1])) {
			data -= 1;
		}

		if (data < 4) {
			return 0;
		}
		int finish = data - 4; // the last four chars are decoded separately
		int bytesWritten = 0;

		int i = skipWhitespace(src, 0, finish);
		while (i < finish) {
			// A byte above 0x7F is negative as a Java byte and throws
			// ArrayIndexOutOfBoundsException when used as an index.
			byte a = decodeTable[src[i  ]];
			i = skipWhitespace(src, i+1, finish);
			byte b = decodeTable[src[i  ]];
			i = skipWhitespace(src, i+1, finish);
			byte c = decodeTable[src[i  ]];
			i = skipWhitespace(src, i+1, finish);
			byte d = decodeTable[src[i  ]];

			os.write((int) ((a << 2) | (b >> 4)));
			os.write((int) ((b << 4) | (c >> 2)));
			os.write((int) ((c << 6) | d));

			bytesWritten += 3;
			i = skipWhitespace(src, i+1, finish);
		}

		int skip = decodeTail(os,
					(char) src[finish],
					(char) src[data - 3],
					(char) src[data - 2],
					(char) src[data - 1]
				);

		bytesWritten += skip;
		return bytesWritten;
	}
}
