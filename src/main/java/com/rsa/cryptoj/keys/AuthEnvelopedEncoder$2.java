/*
 * A Closeable whose close calls encodeBuffered on its AuthEnvelopedEncoder, starting CCM
 * encryption of buffered content.
 */
package com.rsa.cryptoj.keys;

import java.io.Closeable;
import java.io.IOException;

class AuthEnvelopedEncoder$2 implements Closeable {

	final AuthEnvelopedEncoder encoder;

	AuthEnvelopedEncoder$2(AuthEnvelopedEncoder encoder)
	{
		super();
		this.encoder = encoder;
	}

	public void close()
		throws IOException
	{
		encoder.encodeBuffered();
	}
}
