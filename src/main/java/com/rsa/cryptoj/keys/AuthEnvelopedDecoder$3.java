/*
 * A Closeable whose close does nothing; readContent uses it while buffering content.
 */
package com.rsa.cryptoj.keys;

import java.io.Closeable;

class AuthEnvelopedDecoder$3 implements Closeable {

	final AuthEnvelopedDecoder decoder;

	AuthEnvelopedDecoder$3(AuthEnvelopedDecoder decoder)
	{
		super();
		this.decoder = decoder;
	}

	public void close()
	{
	}
}
