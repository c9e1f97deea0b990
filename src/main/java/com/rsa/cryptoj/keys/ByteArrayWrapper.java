/*
 * Wraps a byte array so it compares and hashes by content rather than by identity, which lets
 * attribute bytes be matched by value.
 */
package com.rsa.cryptoj.keys;

import java.util.Arrays;

class ByteArrayWrapper {
	private final byte[] bytes;

	ByteArrayWrapper(final byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return this.bytes;
	}

	@Override
	public boolean equals(final Object o) {
		if (o instanceof ByteArrayWrapper) {
			final byte[] otherBytes = ((ByteArrayWrapper)o).bytes;
			return Arrays.equals(this.bytes, otherBytes);
		}
		return false;
	}

	/**
	 * Sums the signed bytes, so {1, -1} and {} both hash to 0. Equal arrays always give equal
	 * sums, which keeps this consistent with equals.
	 */
	@Override
	public int hashCode() {
		int result = 0;
		for (int i = 0; i < this.bytes.length; ++i) {
			result += this.bytes[i];
		}
		return result;
	}
}
