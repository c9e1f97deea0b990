package com.rsa.cryptoj.keys;

import java.io.UnsupportedEncodingException;
import java.security.ProviderException;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The TLS 1.0 and 1.1 PRF (MD5 and SHA-1); TlsPrfKeyGenerator does the TLS 1.2 one.
 */
public class TlsPrf10KeyGenerator extends AbstractKeyGenerator
{
	public TlsPrf10KeyGenerator(SecurityContext context, List attributes)
	{
		super(context, attributes);
	}

	@Override
	protected SecretKey engineGenerateKey()
	{
		if (!initialized)
			throw new IllegalStateException("TlsPrfGenerator must be initialized using a TlsPrfParameterSpec.");
		try
		{
			SecretKey secretKey = spec.getSecret();
			byte seed[] = secretKey != null ? secretKey.getEncoded() : null;
			byte[] labelBytes = spec.getLabel().getBytes("UTF8");
			// 769 is the protocol version 0x0301 (TLS 1.0), which selects KDFTLS10
			byte prf[] = TlsPrf.computePrf(spec.getOutputLength() * 8, seed, labelBytes, spec.getSeed(), 769, null, provider, attributes);
			return new SecretKeySpec(prf, "TlsPrf");
		} catch (UnsupportedEncodingException e)
		{
			throw new ProviderException("Could not generate PRF.");
		}
	}
}
