/*
 * A Closeable whose close calls finish on its AuthEnvelopedDecoder; it is used for buffered
 * content streams.
 */
package com.rsa.cryptoj.keys;

import java.io.Closeable;
import java.io.IOException;

class AuthEnvelopedDecoder$1 implements Closeable {

	final AuthEnvelopedDecoder decoder;

	AuthEnvelopedDecoder$1(AuthEnvelopedDecoder decoder)
	{
		super();
		this.decoder = decoder;
	}

	public void close()
		throws IOException
	{
		decoder.finish();
	}
}
