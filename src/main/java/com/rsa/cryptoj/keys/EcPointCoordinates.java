package com.rsa.cryptoj.keys;

import java.math.BigInteger;

/**
 * Coordinates of an uncompressed EC point.
 */
class EcPointCoordinates
{
	private final static byte UNCOMPRESSED_TAG = 4;

	private final BigInteger x, y;
	final PathValidator	owner;

	/**
	 * Decodes the given raw EC point; only the uncompressed encoding is supported.
	 */
	EcPointCoordinates (PathValidator ownerParam, byte[] w)
	{
		this.owner = ownerParam;
		// Uncompressed means tag 4 followed by x and y of equal length, so the total is odd. For
		// 32-byte coordinates that is 1 + 32 + 32 = 65 bytes.
		if (w[0] != UNCOMPRESSED_TAG || w.length % 2 != 1)
			throw new SecurityException ("Invalid EC key: Unsupported point encoding. Only supports uncompressed ordinates.");

		// Integer division drops the tag byte: 65 / 2 = 32 bytes per coordinate.
		byte c2Bytes[] = new byte[w.length / 2];
		byte c1Bytes[] = new byte[w.length / 2];
		System.arraycopy (w, 1, c2Bytes, 0, c2Bytes.length);
		System.arraycopy (w, c2Bytes.length + 1, c1Bytes, 0, c1Bytes.length);

		// Signum 1 reads the bytes as unsigned, so a leading bit of 1 does not make a coordinate
		// negative.
		BigInteger c2 = new BigInteger (1, c2Bytes);
		BigInteger c1 = new BigInteger (1, c1Bytes);
		// the first half after the tag holds x, the second half holds y
		this.x = c2;
		this.y = c1;
	}

	BigInteger getX ()
	{
		return this.x;
	}

	BigInteger getY ()
	{
		return this.y;
	}
}
