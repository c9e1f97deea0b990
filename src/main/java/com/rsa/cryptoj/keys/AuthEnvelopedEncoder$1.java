/*
 * A Closeable whose close calls finishEncoding on its AuthEnvelopedEncoder, writing the trailer
 * after the content.
 */
package com.rsa.cryptoj.keys;

import java.io.Closeable;
import java.io.IOException;

class AuthEnvelopedEncoder$1 implements Closeable {

	final AuthEnvelopedEncoder encoder;

	AuthEnvelopedEncoder$1(AuthEnvelopedEncoder encoder)
	{
		super();
		this.encoder = encoder;
	}

	public void close()
		throws IOException
	{
		encoder.finishEncoding();
	}
}
