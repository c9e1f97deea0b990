/*
 * Receives longs, buffers and byte ranges labelled by an integer tag, plus untagged byte updates
 * and a reset.
 */
package com.rsa.cryptoj.keys;

import java.nio.ByteBuffer;

/**
 * Accepts data.
 */
public interface CryptoSink {

	void reset();

	void putLong(int tag, long value);

	void putBuffer(int tag, ByteBuffer buf);

	void putBytes(
			int tag,
			byte[] bytes,
			int offset,
			int numBytes);

	void update(
			byte[] bytes,
			int offset,
			int len);
}
