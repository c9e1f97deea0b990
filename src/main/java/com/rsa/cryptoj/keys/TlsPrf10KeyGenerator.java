package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * The TLS 1.0 and 1.1 PRF (MD5 and SHA-1); TlsPrfKeyGenerator does the TLS 1.2 one.
 */
public class TlsPrf10KeyGenerator extends TlsPrfKeyGenerator
{
	public TlsPrf10KeyGenerator(SecurityContext context, List attributes)
	{
		super(context, attributes);
	}

	/** 769 is the protocol version 0x0301 (TLS 1.0), which selects KDFTLS10. */
	@Override
	int protocolVersion()
	{
		return 769;
	}

	@Override
	String prfHashAlg()
	{
		// Null: the TLS 1.0 PRF always uses MD5 and SHA-1 together, so no hash is named.
		return null;
	}
}
