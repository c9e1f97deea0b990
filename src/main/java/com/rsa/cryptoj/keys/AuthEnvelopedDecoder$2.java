/*
 * A Closeable whose close calls finish on its AuthEnvelopedDecoder; it is used for unbuffered
 * detached content streams.
 */
package com.rsa.cryptoj.keys;

import java.io.Closeable;
import java.io.IOException;

class AuthEnvelopedDecoder$2 implements Closeable {

	final AuthEnvelopedDecoder decoder;

	AuthEnvelopedDecoder$2(AuthEnvelopedDecoder decoder)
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
