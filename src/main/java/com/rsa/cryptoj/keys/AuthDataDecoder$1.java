/*
 * A Closeable whose close calls finishDecoding on the AuthDataDecoder given at construction.
 */
package com.rsa.cryptoj.keys;

import java.io.Closeable;
import java.io.IOException;

class AuthDataDecoder$1 implements Closeable {

	final AuthDataDecoder decoder;

	AuthDataDecoder$1(AuthDataDecoder decoder)
	{
		super();
		this.decoder = decoder;
	}

	public void close()
		throws IOException
	{
		decoder.finishDecoding();
	}
}
